/*
 * Listener for player updates. PlayBinder forwards each of its broadcast methods to the matching
 * method here on every registered listener.
 */
package com.selvolor.player;

import com.selvolor.entity.HabitMusic;

import java.util.ArrayList;

public interface PlayCall
{
    void onChanged(int aIndex, HabitMusic[] aList, PlayStatus[] aStatus);

    void setList(int aIndex, ArrayList<HabitMusic> aList);

    void onCollect(long[] uids, int collect);

    void setImage(int aIndex,PlayStatus aStatus);

    void setRotate(float aRotate);

}
