/*
 * Binds a list of habits to rows, each with a theme icon, title, time, weekday text and an enable
 * switch, and appends one row for adding a habit. Each row's position is stored as the tag on its
 * icon and switch, and getPosition reads it back in the listeners. Tapping an icon opens the add
 * or edit screen. A long press on a habit whose album type is neither 1 nor 2 opens DelHabitDg,
 * whose removeHabit reaches deleteHabit and DataService.deleteHabit. Flipping a switch saves the
 * new enable flag through DataService.editHabit and undoes it if the save fails.
 */
package com.selvolor.habit;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.BaseActivity;
import com.selvolor.entity.Habit;
import com.selvolor.entity.HabitData;
import com.selvolor.entity.Result;
import com.selvolor.net.Callback;
import com.selvolor.tools.DataService;
import com.selvolor.tools.ToastUtils;

import java.util.List;

public class HabitAdapter extends AbsAdapter<Habit> implements View.OnClickListener,
    CompoundButton.OnCheckedChangeListener, View.OnLongClickListener {

    /**
     * Time in ms of the last accepted icon tap; onClick ignores taps within 600 ms of it.
     */
    private long mLastClickTime;
    /**
     * Time in ms of the last accepted switch change; onCheckedChanged rejects changes within 1000
     * ms of it.
     */
    private long mLastToggleTime;
    private Activity mActivity;
    /**
     * Built on the first deletable long press and then reused, so one dialog serves all rows.
     */
    private DelHabitDg mDelDg;
    public HabitAdapter(Activity context, List<Habit> list) {
        super(context, list);
        mActivity = context;
    }

    // One extra trailing item for adding a new habit
    @Override
    public int getCount() {
        int count = super.getCount();
        // With no habits the list is empty, and the add row is not shown either.
        if (count == 0) {
            return 0;
        }
        return count + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.home_habit_item, parent, false);
            holder.ivTheme = (ImageView) convertView.findViewById(R.id.iv_theme);
            holder.ivTheme.setOnLongClickListener(this);
            holder.ivTheme.setOnClickListener(this);
            holder.lyHabit = convertView.findViewById(R.id.ly_habit);
            holder.tvClassify = (TextView) convertView.findViewById(R.id.tv_classify);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvWeek = (TextView) convertView.findViewById(R.id.tv_week);
            holder.tvSmy = (TextView) convertView.findViewById(R.id.tv_smy);
            holder.swOf = (Switch) convertView.findViewById(R.id.sw_of);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The tag is set on every bind because convertView is recycled and may still carry an
        // older row's position.
        holder.ivTheme.setTag(position);
        int count = super.getCount();
        // The add row's position equals the habit count. For example, 3 habits fill rows 0 to 2
        // and row 3 is the add row.
        if (position == count) {
            hide(holder.lyHabit);
            holder.ivTheme.setImageResource(R.drawable.habit_usr);
            setText(holder.tvClassify, null);
        } else {
            Habit habit = getItem(position);
            show(holder.lyHabit);
            holder.tvName.setText(habit.getTitle());
            holder.tvTime.setText(habit.getTime());
            holder.tvWeek.setText(getWeek(habit.getDaysofweek()));
            holder.swOf.setTag(position);
            // The listener is removed before setChecked so that binding the stored enable state
            // does not fire onCheckedChanged and send an edit.
            holder.swOf.setOnCheckedChangeListener(null);
            // An enable value of 1 means on, and any other value shows the switch off.
            holder.swOf.setChecked(habit.getEnable() == 1);
            holder.swOf.setOnCheckedChangeListener(this);
            switch (habit.getAlbum().getType()) {
                case 1:
                    holder.ivTheme.setImageResource(R.drawable.habit_morning);
                    break;
                case 2:
                    holder.ivTheme.setImageResource(R.drawable.habit_night);
                    break;
                // Types other than 1 and 2 take their icon from albumUid. Any other uid gets the
                // layout's own icon, as a new row has.
                default:
                    if (habit.getAlbum().getAlbumUid() == 1) {
                        holder.ivTheme.setImageResource(R.drawable.habit_collect);
                    } else if (habit.getAlbum().getAlbumUid() == 2) {
                        holder.ivTheme.setImageResource(R.drawable.habit_refer);
                    } else {
                        holder.ivTheme.setImageResource(R.drawable.habit_usr);
                    }
                break;
            }
            setText(holder.tvClassify, habit.getClassify());
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        long time = System.currentTimeMillis();
        // Taps within 600 ms of the last accepted one are dropped. A negative gap, as after a
        // clock change, is let through.
        if (time - mLastClickTime >= 0 && time - mLastClickTime <= 600) {
            return;
        }
        mLastClickTime = time;
        int position = getPosition(v);
        int count = super.getCount();
        if (position == count) {
            ActivityCtrl.toHabitAddActivity(mActivity);
        } else {
            Habit habit = getItem(position);
            ActivityCtrl.toHabitAddActivity(mActivity, habit);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Every path returns true, which consumes the long press so no click follows it.
        int position = getPosition(v);
        int count = super.getCount();
        if (position == count) {
            return true;
        }
        Habit habit = getItem(position);
        // Habits with album type 1 or 2 cannot be deleted, so a long press on them does nothing.
        switch (habit.getAlbum().getType()) {
            case 1:
                return true;
            case 2:
                return true;
            default:
                if (mDelDg == null) {
                    mDelDg = new DelHabitDg() {
                        @Override
                        protected void removeHabit(Habit habit) {
                            deleteHabit(habit);
                        }
                    };
                }
                mDelDg.showDialog(mActivity, habit);
                return true;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = getPosition(buttonView);
        final Habit habit = getItem(position);
        // A habit with no songs cannot be switched. notifyDataSetChanged rebinds the row, which
        // puts the switch back to the stored enable value.
        if (habit.songUidList.size() <= 0) {
            ToastUtils.showLongToast("请为主题添加歌曲");
            notifyDataSetChanged();
            return;
        }

        final int onOff;
        long time = System.currentTimeMillis();
        // A change within 1000 ms of the last accepted one is rejected, and the switch is rebound
        // to the stored value.
        if (time - mLastToggleTime >= 0 && time - mLastToggleTime <= 1000) {
            Log.e("HabitAdapter", "点击太快，休息下");
            notifyDataSetChanged();
            return;
        } else {
            mLastToggleTime = time;
            // The old enable value is kept so the failure path can restore it.
            onOff = habit.getEnable();
            // The flag is changed locally before the server replies, so a rebind already shows the
            // new state.
            habit.setEnable(isChecked ? 1 : 0);
            DataService.editHabit(habit, habit.getHour(), habit.getMinute(), true, new Callback() {
                @Override
                public void onResponse(Result result) {
                    // A null result or a nonzero result code counts as failure, and the old value
                    // is restored on the UI thread, where notifyDataSetChanged has to run. A
                    // success needs no further step.
                    if (result == null || result.getResultCode() != 0) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                habit.setEnable(onOff);
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    private int getPosition(View v) {
        // Expects the view's tag to have been set to an Integer position in getView. An untagged
        // view would fail when the tag is unboxed.
        return (int) v.getTag();
    }

    /**
     * Day names indexed by bit number, with Monday first.
     */
    private static final String[] mWeek = new String[] { "一", "二", "三", "四", "五", "六", "日"};
    // weekFlag is a bitmask of days, bit 0 = Monday; 127 means all seven days
    private String getWeek(int weekFlag) {
        if (weekFlag == 127) {
            return "每天";
        }
        // For weekFlag 5 (bits 0 and 2) the loop builds 一、三、 and the last character is then cut,
        // giving 一、三. A weekFlag of 0 gives an empty string.
        String weekStr = "";
        StringBuilder sb = new StringBuilder(weekStr);
        for(int i = 0; i <= 6; i++) {
            int flag = 1 << i;
            if ((weekFlag & flag) == flag) {
                sb.append(mWeek[i]).append("、");
            }
        }
        weekStr = sb.toString();
        int length = weekStr.length();
        // Drops the trailing separator, and the length check skips an empty string.
        if (length >= 1) {
            weekStr = weekStr.substring(0, length - 1);
        }
        return weekStr;
    }

    private void deleteHabit(final Habit habit) {
        // The cast requires the adapter's Activity to be a BaseActivity.
        final BaseActivity acy = (BaseActivity) mActivity;
        acy.showLoadDialog();
        DataService.deleteHabit(habit, new Callback() {

            @Override
            public void onResponse(Result result) {
                // The load dialog closes on every response, but only a zero result code removes
                // the habit from HabitData and refreshes the list. A failure shows nothing.
                acy.dismissLoadDialog();
                if (result != null && result.getResultCode() == 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showLongToast("删除成功");
                            HabitData.getInstance().removeHabit(habit.getHabitUid());
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }
    /**
     * Holds one row's child views in the row's tag so getView can skip findViewById on recycled
     * rows.
     */
    private class ViewHolder {
        ImageView ivTheme;
        View lyHabit;
        TextView tvClassify;
        TextView tvTime;
        TextView tvName;
        TextView tvWeek;
        TextView tvSmy;
        Switch swOf;
    }

}
