/*
 * Keeps one shared in-memory list of Habit objects and loads habits from the server for the
 * current device. resetHabit and removeHabit change the list under the instance lock. clearData
 * empties the list and forgets the stored update time. loadHabitList posts the device uid together
 * with the last update time, so the server can answer that nothing changed. The parsed list and
 * its new update time go only to the HabitCall; this class does not store them, so filling the
 * list and calling setmUpdateTime is left to the caller.
 */
package com.selvolor.entity;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;

import java.util.ArrayList;
import java.util.List;

public class HabitData {

    /**
     * Created once when the class loads; getInstance always returns this object.
     */
    private static HabitData instance = new HabitData();
    private ArrayList<Habit> mHabitList;
    /**
     * Boxed so it can be null, meaning there was no previous load; when unset, null is what goes
     * into the request.
     */
    private Long mUpdateTime;
    private final static String TAG=HabitData.class.getSimpleName();
    public HabitData() {
        mHabitList = new ArrayList<>();
    }

    public static HabitData getInstance() {
        return instance;
    }

    public  synchronized void  clearData(){
        mHabitList.clear();
        mUpdateTime=null;
    }
    public void setmUpdateTime(Long updateTime) {
        this.mUpdateTime = updateTime;
    }
    /**
     * Looks for a listed habit with the same uid. On a match it calls habit.toHabit(v) and leaves
     * the list size unchanged; otherwise it appends the given habit.
     */
    public synchronized void resetHabit(Habit habit) {
        for (Habit v : mHabitList) {
            if (habit.getHabitUid() == v.getHabitUid()) {
                habit.toHabit(v);
                return;
            }
        }
        mHabitList.add(habit);
    }
    /**
     * Returning inside the loop right after remove means the for-each iterator is never advanced
     * over the changed list. Returns the removed habit, or null when no uid matches.
     */
    public synchronized Habit  removeHabit(long uid) {
        for (Habit v : mHabitList) {
            if (v.getHabitUid() == uid) {
                mHabitList.remove(v);
                return v;
            }
        }
        return null;
    }
    /**
     * Returns the live list, not a copy, so changes made through it bypass the synchronized
     * methods.
     */
    public ArrayList<Habit> getmHabitList() {
        return mHabitList;
    }
    public void loadHabitList(final HabitCall call) {
        Log.i(TAG,"loadHabitList");

        JSONObject obj=new JSONObject();
        obj.put(ParameterConstants.DEVICE_UID, DataManager.instance().getCurrentDevice().getDeviceUid());
        obj.put(ParameterConstants.UPDATE_TIME,mUpdateTime);
        OkHttpManager.instance().postAsync(Constants.URL_HABIT_LIST, obj,new Callback() {
            @Override
            public void onResponse(Result result) {
                // On a null result or a non-zero result code the update time is cleared, so the
                // next request carries null and asks for a full list.
                if (result == null) {
                    Log.e(TAG,"result is null");
                    call.onResult(null, null, false);
                    setmUpdateTime(null);
                    return;
                }
                if (result.getResultCode() != 0) {
                    call.onResult(null, null, false);
                    setmUpdateTime(null);
                    return;
                }

                JSONObject data=result.getData();
                Long newUpdateTime= data.getLong(ParameterConstants.UPDATE_TIME);
                // The same time as the last request means the server data is unchanged, which is
                // reported as success with a null list.
                if(newUpdateTime.equals(mUpdateTime)) {
                    call.onResult(null,null,true);
                    return;
                }
                List<Habit> list = JSON.parseArray(data.getString("habitList"),Habit.class);
                // Only the first habit whose album uid is 1 or 2 gets the classify label; later
                // habits in those albums just get type 3. For albums 1, 2 and a type-1 album 5 in
                // that order, the first habit is labelled, the second is not, and the third gets
                // the journey label.
                boolean isGoodHabit = true;
                for (Habit h : list) {
                    HabitTheme album=h.getAlbum();
                    if (h.getAlbum().getAlbumUid() == 1L || h.getAlbum().getAlbumUid() == 2L) {
                        if(isGoodHabit) {
                            h.setClassify("强化好习惯");
                            isGoodHabit=false;
                        }
                        album.setType(3);
                    } else {
                        if (album.getType() == 1) {
                            h.setClassify("好习惯养成之旅");
                        } else if (h.getAlbum().getType() == 2) {
                            h.setClassify(null);
                        } else
                            album.setType(3);
                    }
                }
                call.onResult(list, newUpdateTime,true);
            }
        });
    }

}
