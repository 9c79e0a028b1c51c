/*
 * Gives every PlayCall method an empty body, so a listener can extend it and override only the
 * updates it needs. Updates it does not override are ignored.
 */
package com.selvolor.player;

import com.selvolor.entity.HabitMusic;

import java.util.ArrayList;

public class PlayCallImpl implements PlayCall
{
    @Override
    public void onChanged(int aIndex, HabitMusic[] aList, PlayStatus[] aStatus)
    {

    }

    @Override
    public void setList(int aIndex, ArrayList<HabitMusic> aList)
    {

    }

    @Override
    public void onCollect(long[] uids, int collect)
    {

    }

    @Override
    public void setImage(int aIndex, PlayStatus aStatus)
    {

    }

    @Override
    public void setRotate(float aRotate)
    {

    }
}
