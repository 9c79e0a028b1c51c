package com.selvolor.entity;

import java.util.List;

/**
 * Callback that delivers a page of habits; idx and more carry the paging position and whether more
 * pages remain.
 */
public interface HabitCall {

    void onResult(List<Habit> habits, Long idx, boolean more);
}
