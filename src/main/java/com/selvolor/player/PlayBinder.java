/*
 * Binder that hands every player update to the registered PlayCall listeners under one lock. Each
 * broadcast method walks the listener list in registration order. Because every method is
 * synchronized, add and remove cannot change the list during a walk.
 */
package com.selvolor.player;

import android.os.Binder;

import com.selvolor.entity.HabitMusic;

import java.util.ArrayList;
import java.util.List;

public class PlayBinder extends Binder
{
    private final ServiceCall mServiceCall;
    private final List<PlayCall> mCallList = new ArrayList<>();

    PlayBinder(ServiceCall aServiceCall)
    {
        this.mServiceCall = aServiceCall;
    }

    /**
     * A listener already in the list is not added again, but doServiceBind still runs on each
     * call.
     */
    public synchronized void addCall(PlayCall aPlayCall)
    {
        if (!mCallList.contains(aPlayCall))
        {
            mCallList.add(aPlayCall);
        }

        mServiceCall.doServiceBind(aPlayCall);
    }

    /**
     * A null listener, or one not in the list, is ignored.
     */
    public synchronized void removeCall(PlayCall aPlayCall)
    {
        if (null != aPlayCall)
        {
            mCallList.remove(aPlayCall);
        }
    }

    public synchronized void onChanged(int aIndex, HabitMusic[] aList, PlayStatus[] aStatus)
    {
        // An index of -1 reaches listeners as 0; setList maps it the same way.
        if (aIndex == -1)
        {
            aIndex = 0;
        }

        for (PlayCall call : mCallList)
        {
            call.onChanged(aIndex, aList, aStatus);
        }
    }


    public synchronized void setList(int aIndex, ArrayList<HabitMusic> aList)
    {
        if (aIndex == -1)
        {
            aIndex = 0;
        }

        for (PlayCall call : mCallList)
        {
            call.setList(aIndex, aList);
        }
    }


    public synchronized void onCollect(long[] uids, int collect)
    {
        for (PlayCall call : mCallList)
        {
            call.onCollect(uids, collect);
        }
    }

    public synchronized void setImage(int aIndex, PlayStatus aStatus)
    {
        for (PlayCall call : mCallList)
        {
            call.setImage(aIndex, aStatus);
        }
    }

    public synchronized void setRotate(float aRotate)
    {
        for (PlayCall call : mCallList)
        {
            call.setRotate(aRotate);
        }
    }
}
