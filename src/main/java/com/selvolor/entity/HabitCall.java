package com.selvolor.entity;

import java.util.List;

/**
 * Callback that delivers the habit list; updateTime is the server's new update time, and success
 * says whether the request succeeded (an unchanged list succeeds with no list).
 */
public interface HabitCall {

    void onResult(List<Habit> habits, Long updateTime, boolean success);
}
