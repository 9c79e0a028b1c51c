/*
 * Lazily created singleton over the private preferences file Habit, holding one int, the play
 * page, which reads -1 when nothing was saved. apply updates the value in memory at once and
 * writes it to disk in the background.
 */
package com.selvolor.entity;

import android.content.Context;
import android.content.SharedPreferences;

public class HabitShared {
    private static HabitShared mShared = null;
    private final SharedPreferences mSp;

    private HabitShared(Context context) {
        mSp = context.getSharedPreferences("Habit", Context.MODE_PRIVATE);
    }

    public static HabitShared instance(Context context) {
        if (mShared == null) {
            mShared = new HabitShared(context);
        }
        return mShared;
    }

    /**
     * 播放的习惯
     */
    public int getPlayPager() {
        return mSp.getInt("PlayPager", -1);
    }

    public void setPlayPager(int playPager) {
        mSp.edit().putInt("PlayPager", playPager).apply();
    }

}
