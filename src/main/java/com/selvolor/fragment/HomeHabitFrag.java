/*
 * Shows the current device's habits in a list backed directly by the list held in the HabitData
 * singleton, so every change made here goes through that shared list before the adapter is
 * notified. loadHabitList fetches habits and reports success or failure to HomeActivity with index
 * 1. Local broadcasts on the application-context LocalBroadcastManager remove one habit or trigger
 * a reload; the receiver is registered in onViewCreated and removed in onDestroyView. An activity
 * result with request code 12 feeds an edited habit back through updateHabit.
 */
package com.selvolor.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.Habit;
import com.selvolor.entity.HabitCall;
import com.selvolor.entity.HabitData;
import com.selvolor.habit.HabitAdapter;
import com.selvolor.net.DataManager;

import java.util.List;

public class HomeHabitFrag extends BaseFrag {

    private View pbLoading;
    private HabitAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_habit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HomeActivity) getActivity()).setFragment(this);
        pbLoading = view.findViewById(R.id.pb_loading);
        ListView listView = (ListView) view.findViewById(R.id.lv_habit);
        mAdapter = new HabitAdapter(getActivity(), HabitData.getInstance().getmHabitList());
        listView.setAdapter(mAdapter);
        listView.setDivider(null);
        loadHabitList();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("habit_delete");
        intentFilter.addAction("habit_update");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(mReceiver, intentFilter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "action:" + intent.getAction());
            // habit_delete passes the habitUid extra (0 when absent) and the relation extra to
            // removeHabit; habit_update reloads the whole list.
            switch (intent.getAction()) {
                case "habit_delete":
                    long habitUid = intent.getLongExtra("habitUid", 0);
                    String relation = intent.getStringExtra("relation");
                    removeHabit(habitUid, relation);
                    break;
                case "habit_update":
                    loadHabitList();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 12 with RESULT_OK and non-null data is handled; the edited habit comes
        // from the k_habit parcelable extra.
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Habit habit = data.getParcelableExtra("k_habit");
                    updateHabit(habit);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(mReceiver);
    }

    /**
     * After resetHabit, the label is set only on the third entry and cleared from the fourth on,
     * e.g. with 5 habits index 2 gets the label and indexes 3 and 4 get null. With fewer than 3
     * habits, labels are left untouched.
     */
    public void updateHabit(Habit habit) {
        HabitData.getInstance().resetHabit(habit);
        int size = HabitData.getInstance().getmHabitList().size();
        if (size >= 3) {
            HabitData.getInstance().getmHabitList().get(2).setClassify("强化好习惯");
            for (int i = 3; i < size; i++) {
                HabitData.getInstance().getmHabitList().get(i).setClassify(null);
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void removeHabit(long habitUid, String relation) {
        Log.i(TAG, "habitUid:" + habitUid);
        Habit habit = HabitData.getInstance().removeHabit(habitUid);
        // The adapter is notified only when the singleton actually found and removed a habit with
        // that uid.
        if (habit != null) {
            Log.i(TAG, "removeHabit");
            mAdapter.notifyDataSetChanged();
        }
    }

    public void loadHabitList() {
        long deviceUid = DataManager.instance().getCurrentDevice().getDeviceUid();
        // Without a bound device, no request is made; failure is reported only if the cached list
        // is empty.
        if (deviceUid <= 0) {
            Log.e(TAG, "未绑定");
            Activity acy = getActivity();
            if (acy == null) {
                return;
            }
            isLoadFail = HabitData.getInstance().getmHabitList().size() <= 0;
            ((HomeActivity) acy).onLoadResult(isLoadFail, 1);
            return;
        }

        if (HabitData.getInstance().getmHabitList().size() <= 0) {
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            pbLoading.setVisibility(View.GONE);
        }
        HabitData.getInstance().loadHabitList(new HabitCall() {
            @Override
            public void onResult(final List<Habit> list, final Long updateTime, boolean isCache) {
                final Activity acy = getActivity();
                if (acy == null) {
                    return;
                }
                acy.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(pbLoading != null){
                            pbLoading.setVisibility(View.GONE);
                        }
                        // A null list keeps the cached habits; either way the failure flag is
                        // recomputed from whatever the shared list holds afterwards.
                        if (list != null) {
                            Log.i(TAG, "list:" + list.size());
                            HabitData.getInstance().getmHabitList().clear();
                            HabitData.getInstance().getmHabitList().addAll(list);
                            HabitData.getInstance().setmUpdateTime(updateTime);
                            mAdapter.notifyDataSetChanged();
                        }
                        isLoadFail = HabitData.getInstance().getmHabitList().size() <= 0;
                        ((HomeActivity) acy).onLoadResult(isLoadFail, 1);
                    }
                });
            }
        });
    }
}
