/*
 * Creates or edits one habit: a name, a play time from the hour and minute pickers, a set of
 * weekdays, a repeat mode and a theme with its selected song ids. onCreate fills the form in one
 * of three ways: from an existing habit in the "k_habit" extra, from a theme and song list in
 * "k_theme" and "k_list", or with an empty custom theme. Theme picking starts in onChoiceTheme and
 * comes back through onActivityResult, which updates mTheme, mSongIdList and mHabit. doClickRight
 * reads the widgets, checks them, and builds a new Habit or reuses mHabit. addHabit saves it, and
 * on success returns it with RESULT_OK and closes the screen.
 */
package com.selvolor.habit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.ClickActivity;
import com.selvolor.entity.Basic;
import com.selvolor.entity.Habit;
import com.selvolor.entity.HabitCall;
import com.selvolor.entity.HabitData;
import com.selvolor.entity.HabitTheme;
import com.selvolor.entity.Result;
import com.selvolor.net.Callback;
import com.selvolor.tools.DataService;
import com.selvolor.widget.timepicker.HourPicker;
import com.selvolor.widget.timepicker.MinutePicker;

import java.util.ArrayList;
import java.util.List;

public class HabitAddActivity extends ClickActivity {

    private EditText etName;
    private ImageView ivTheme;
    private TextView tvThemeName, tvThemeSmy;
    private HourPicker mHourPicker;
    private MinutePicker mMinutePicker;
    /**
     * One checkbox per weekday; index i stands for bit i of the days mask that doClickRight builds
     * and setTime reads back.
     */
    private CheckBox[] cbs = new CheckBox[7];
    private View rgRepeat;
    /**
     * Repeat-mode buttons in the order rb_p1, rb_p3, rb_pn; setTime depends on this order to map
     * play type 2 to index 1 and type 3 to index 2.
     */
    private RadioButton[] rbs = new RadioButton[3];
    /**
     * Habit being edited; it is null for a brand-new habit until a theme result or the theme-mode
     * lookup fills it. onChoiceTheme and doClickRight branch on whether it is null.
     */
    private Habit mHabit;
    private HabitTheme mTheme;
    /**
     * Song ids selected for the theme, taken from the launching intent or from a selection result.
     */
    private ArrayList<String> mSongIdList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_add);
        setRight("保存").setTextColor(0xFF009FFF);
        etName = (EditText) findViewById(R.id.et_name);
        ivTheme = (ImageView) findViewById(R.id.iv_theme);
        tvThemeName = (TextView) findViewById(R.id.tv_theme_name);
        tvThemeSmy = (TextView) findViewById(R.id.tv_theme_smy);
        mHourPicker = (HourPicker) findViewById(R.id.hp_hour);
        mMinutePicker = (MinutePicker) findViewById(R.id.mp_min);
        int[] cbIds = new int[]{R.id.cb_d1, R.id.cb_d2, R.id.cb_d3,
                R.id.cb_d4, R.id.cb_d5, R.id.cb_d6, R.id.cb_d7};
        for (int i = 0; i < cbIds.length; i++) {
            cbs[i] = (CheckBox) findViewById(cbIds[i]);
        }
        rgRepeat = findViewById(R.id.rg_repeat);
        int[] rbIds = new int[]{R.id.rb_p1, R.id.rb_p3, R.id.rb_pn};
        for (int i = 0; i < rbIds.length; i++) {
            rbs[i] = (RadioButton) findViewById(rbIds[i]);
        }
        findViewById(R.id.ly_theme).setOnClickListener(this);
        setSubTitle(R.id.ly_title_name, R.string.habit_name);
        setSubTitle(R.id.ly_title_time, R.string.habit_time);
        setSubTitle(R.id.ly_title_week, R.string.habit_repeat);
        // Editing an existing habit: time, weekdays and repeat mode come from it. For album types
        // 1 and 2 the name and repeat fields are hidden, so doClickRight later takes the name from
        // mHabit, keeps repeat at 1 and keeps the habit's own enable flag.
        if (getIntent().hasExtra("k_habit")) {
            mHabit = getIntent().getParcelableExtra("k_habit");
            setTime(mHabit.getHour(), mHabit.getMinute(), mHabit.getDaysofweek(), mHabit.getPlayType());
            switch (mHabit.getAlbum().getType()) {
                case 1:
                    etName.setVisibility(View.GONE);
                    rgRepeat.setVisibility(View.GONE);
                    findViewById(R.id.ly_title_name).setVisibility(View.GONE);
                    ivTheme.setImageResource(R.drawable.theme_morning);
                    setSubTitle(R.id.ly_title_theme, "晨间主题");
                    setThemeName("请选择晨间主题");
                    setTitle(mHabit.getTitle());
                    break;
                case 2:
                    etName.setVisibility(View.GONE);
                    rgRepeat.setVisibility(View.GONE);
                    findViewById(R.id.ly_title_name).setVisibility(View.GONE);
                    ivTheme.setImageResource(R.drawable.theme_night);
                    setSubTitle(R.id.ly_title_theme, "晚间主题");
                    setThemeName("请选择晚间主题");
                    setTitle(mHabit.getTitle());
                    break;
                default:
                    etName.setText(mHabit.getTitle());
                    etName.setSelection(etName.getText().length());
                    // Custom habit icon chosen by album uid: 1 gives the collect icon, 2 the refer
                    // icon, and any other uid the auto icon.
                    int res = R.drawable.theme_auto;
                    if (mHabit.getAlbum().getAlbumUid() == 1)
                        res = R.drawable.theme_collect;
                    else if (mHabit.getAlbum().getAlbumUid() == 2)
                        res = R.drawable.theme_refer;
                    setSubTitle(R.id.ly_title_theme, "自定义主题");
                    ivTheme.setImageResource(res);
                    setThemeName("请选择铃声");
                    setTitle("自定义");
                    break;
            }
        } else if (getIntent().hasExtra("k_theme")) {
            etName.setVisibility(View.GONE);
            findViewById(R.id.iv_arrow).setVisibility(View.GONE);
            findViewById(R.id.ly_title_name).setVisibility(View.GONE);
            findViewById(R.id.ly_theme).setEnabled(false);
            rgRepeat.setVisibility(View.GONE);
            mTheme = getIntent().getParcelableExtra("k_theme");
            mSongIdList = getIntent().getStringArrayListExtra("k_list");
            setText(tvThemeSmy, "您已选择" + mSongIdList.size() + "首，将按天推送");
            tvThemeName.setText(mTheme.getTitle());
            tvThemeName.setTextSize(14.5f);
            switch (mTheme.getType()) {
                case 1:
                    ivTheme.setImageResource(R.drawable.theme_morning);
                    setSubTitle(R.id.ly_title_theme, "晨间主题");
                    setTitle("晨间好习惯");
                    break;
                case 2:
                    ivTheme.setImageResource(R.drawable.theme_night);
                    setSubTitle(R.id.ly_title_theme, "晚间主题");
                    setTitle("晚间好习惯");
                    break;
            }
            // Looks for a stored habit of the same theme type, so that saving reuses it. The
            // widgets and the shared list are only touched inside runOnUiThread, so the callback
            // is not assumed to run on the UI thread.
            HabitData.getInstance().loadHabitList(new HabitCall() {
                @Override
                public void onResult(List<Habit> list, final Long updateTime, boolean success) {
                    final List<Habit> snapshot;
                    // A null list falls back to the cached habit list. A fresh list replaces the
                    // cache contents and update time on the UI thread, while the loop below reads
                    // the local snapshot.
                    if (list == null)
                        snapshot = HabitData.getInstance().getmHabitList();
                    else {
                        snapshot = list;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HabitData.getInstance().getmHabitList().clear();
                                HabitData.getInstance().setmUpdateTime(updateTime);
                                HabitData.getInstance().getmHabitList().addAll(snapshot);
                            }
                        });
                    }
                    for (Habit habit : snapshot) {
                        // The first habit whose album type matches is copied into mHabit with the
                        // new theme and its own copy of the selected songs; the break ignores any
                        // later matches. Its time, days and mode are then shown in the form.
                        if (habit.getAlbum().getType() == mTheme.getType()) {
                            mHabit = new Habit();
                            habit.toHabit(mHabit);
                            mHabit.setAlbum(mTheme);
                            // toHabit shares the song list; the copy gets its own
                            mHabit.songUidList = new ArrayList<>(mSongIdList);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setTime(mHabit.getHour(), mHabit.getMinute(), mHabit.getDaysofweek(), mHabit.getPlayType());
                                }
                            });
                            break;
                        }
                    }
                }
            });
        } else
            setAutoTheme();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11 is the request code that onChoiceTheme uses for ThemeChoiceActivity; any other
        // result, a cancel or missing data is ignored here.
        if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
            mSongIdList = data.getStringArrayListExtra("k_list");
            mTheme = data.getParcelableExtra("k_theme");
            if (mSongIdList == null) {   // an album only (ThemeListActivity): choose its songs next
                ActivityCtrl.toThemeDetailActivity(this, mTheme, Basic.AC_THEME_UPDATE, null);
                return;
            }
            // Same 14.5 size as the other "theme chosen" states; 19.5 is used only for the prompt
            // text.
            tvThemeName.setTextSize(14.5f);
            tvThemeName.setText(mTheme.getTitle());

            // The first selection for a new habit creates mHabit here, so doClickRight then reuses
            // it. addHabit is only told to update when its uid is at least 1.
            if (mHabit == null) {
                mHabit = new Habit();
            }
            mHabit.setAlbum(mTheme);
            // The selection replaces the earlier song set rather than adding to it.
            mHabit.songUidList.clear();
            if (mSongIdList != null) {
                mHabit.songUidList.addAll(mSongIdList);
                setText(tvThemeSmy, "您已选择" + mSongIdList.size() + "首，将按天推送");
            }
        }
    }

    /**
     * Initial state when neither a habit nor a theme was passed: the summary is hidden and the
     * prompt uses the larger text size.
     */
    private void setAutoTheme() {
        setSubTitle(R.id.ly_title_theme, "自定义主题");
        ivTheme.setImageResource(R.drawable.theme_auto);
        tvThemeSmy.setVisibility(View.GONE);
        tvThemeName.setText("请选择铃声");
        tvThemeName.setTextSize(19.5f);
        setTitle(R.string.auto);
    }

    /**
     * Shows the album title and selected song count when mHabit has an album, hiding the summary
     * when the count is 0. Otherwise it shows the given prompt at the larger size. Only the edit
     * branch of onCreate calls it, where mHabit is already set.
     */
    private void setThemeName(String title) {
        if (mHabit.getAlbum() != null) {
            tvThemeName.setTextSize(14.5f);
            tvThemeName.setText(mHabit.getAlbum().getTitle());
            int size = mHabit.songUidList.size();
            if (size <= 0)
                tvThemeSmy.setVisibility(View.GONE);
            else
                setText(tvThemeSmy, "您已选择" + size + "首，将按天推送");
        } else {
            tvThemeName.setTextSize(19.5f);
            tvThemeName.setText(title);
            tvThemeSmy.setVisibility(View.GONE);
        }
    }

    @Override
    protected void doClick(View view) {
        switch (view.getId()) {
            case R.id.ly_theme:
                onChoiceTheme();
                break;
            case R.id.tv_right:
                doClickRight();
                break;
        }
    }

    /**
     * Each section header layout has its own tv_label. An Integer is treated as a string resource
     * id and a String as literal text; any other type leaves the label unchanged.
     */
    private void setSubTitle(int id, Object res) {
        TextView tv = (TextView) findViewById(id).findViewById(R.id.tv_label);
        if (res instanceof Integer)
            tv.setText((Integer) res);
        else if (res instanceof String) {
            tv.setText(res.toString());
        }
    }

    /**
     * With no habit yet, opens ThemeChoiceActivity for request 11 with the current song ids.
     * Otherwise, for each album type, an album uid of 0 or less opens the theme list in choice
     * mode, and a positive uid opens that theme's detail screen with the current songs in update
     * mode.
     */
    private void onChoiceTheme() {
        if (mHabit == null) {
            startActivityForResult(new Intent(this, ThemeChoiceActivity.class).putExtra("k_list", mSongIdList), 11);
            return;
        }
        switch (mHabit.getAlbum().getType()) {
            case 2:
                if (mHabit.getAlbum() == null) {
                    ActivityCtrl.toThemeListActivity(this, 2, Basic.AC_THEME_UPDATE);
                } else if (mHabit.getAlbum().getAlbumUid() <= 0)
                    ActivityCtrl.toThemeListActivity(this, mHabit.getAlbum().getType(), Basic.AC_THEME_CHOICE);
                else
                    ActivityCtrl.toThemeDetailActivity(this, mHabit.getAlbum(), Basic.AC_THEME_UPDATE, mHabit.songUidList);
                break;
            case 1:
                if (mHabit.getAlbum() == null) {
                    ActivityCtrl.toThemeListActivity(this, 1, Basic.AC_THEME_UPDATE);
                } else if (mHabit.getAlbum().getAlbumUid() <= 0)
                    ActivityCtrl.toThemeListActivity(this, mHabit.getAlbum().getType(), Basic.AC_THEME_CHOICE);
                else
                    ActivityCtrl.toThemeDetailActivity(this, mHabit.getAlbum(), Basic.AC_THEME_UPDATE, mHabit.songUidList);
                break;
            default:
                if (mHabit.getAlbum() == null)
                    startActivityForResult(new Intent(this, ThemeChoiceActivity.class).putExtra("k_list", mSongIdList), 11);
                else if (mHabit.getAlbum().getAlbumUid() <= 0)
                    ActivityCtrl.toThemeListActivity(this, mHabit.getAlbum().getType(), Basic.AC_THEME_CHOICE);
                else
                    ActivityCtrl.toThemeDetailActivity(this, mHabit.getAlbum(), Basic.AC_THEME_UPDATE, mHabit.songUidList);
                break;
        }
    }

    /**
     * The name comes from the text field when it is visible: empty input becomes the default
     * custom name, and the two built-in habit names are rejected. Otherwise it comes from mHabit's
     * title, or else from the theme type (1 morning, 2 evening, otherwise null).
     */
    private void doClickRight() {
        String name = null;
        if (etName.isShown()) {
            name = etName.getText().toString();
            if (TextUtils.isEmpty(name)) {
                name = "自定义";
                Log.e(TAG, "名称为空，系统已帮您默认设置为‘自定义’了");
            } else if ("晨间好习惯".equals(name)) {
                toast("晨间好习惯已经存在");
                return;
            } else if ("晚间好习惯".equals(name)) {
                toast("晚间好习惯已经存在");
                return;
            }
        } else if (mHabit != null) {
            name = mHabit.getTitle();
        } else if (mTheme != null) {
            if (mTheme.getType() == 1)
                name = "晨间好习惯";
            else if (mTheme.getType() == 2)
                name = "晚间好习惯";
            else
                name = null;
        }
        Log.i(TAG, "name=" + name);
        int hour = mHourPicker.getCurrentText();
        int minute = mMinutePicker.getCurrentText();
        Log.i(TAG, "time=" + hour + ":" + minute);
        // one bit per checked weekday
        int days = 0;
        for (int i = 0; i < cbs.length; i++) {
            if (cbs[i].isChecked())
                days |= (1 << i);
        }
        if (days == 0) {
            toast("请设置播放的星期");
            return;
        }
        Log.i(TAG, "day=" + days);
        // When the repeat group is hidden, repeat stays 1 and the enable flag is kept from mHabit
        // (1 for a new habit). When it is visible, the checked button maps through getRepeat. If
        // none is checked, repeat stays 0, which turns the habit off (turn 0) and stores repeat as
        // 1; any checked button turns it on.
        int repeat = 1;
        int turn = mHabit == null ? 1 : mHabit.getEnable();
        if (rgRepeat.getVisibility() == View.VISIBLE) {
            repeat = 0;
            for (RadioButton rb : rbs) {
                if (rb.isChecked()) {
                    repeat = getRepeat(rb.getId());
                    break;
                }
            }
            if (repeat == 0) {
                turn = 0;
                repeat = 1;
            } else
                turn = 1;
            Log.i(TAG, "repeat=" + repeat);
        }
        Habit habit;
        // A new habit needs a theme and copies the selected song ids; an existing mHabit is
        // changed in place.
        if (mHabit == null) {
            if (mTheme == null) {
                toast("请设置主题");
                return;
            }
            habit = new Habit();
            habit.setAlbum(mTheme);
            habit.setEnable(turn);
            // A new habit made from a free theme choice is stored as type 3 (custom); a morning or
            // evening theme keeps its type. This also changes the type on the shared mTheme object.
            if (mTheme.getType() != 1 && mTheme.getType() != 2)
                habit.getAlbum().setType(3);
            habit.songUidList.addAll(mSongIdList);
        } else
            habit = mHabit;
        // Saving is refused while the habit has no songs.
        if (habit.songUidList.size() <= 0) {
            toast("请为主题添加歌曲");
            return;
        }
        habit.setTitle(name);
        habit.setDaysofweek(days);
        habit.setPlayType(repeat);
        habit.setHour(hour);
        habit.setMinute(minute);
        habit.setEnable(turn);
        // The update flag is true only when mHabit exists with a uid of 1 or more; anything else
        // is sent as a new habit.
        addHabit(habit, hour, minute, mHabit == null || mHabit.getHabitUid() < 1 ? false : true);
    }

    /**
     * The picker positions are set after a 25 ms post on the hour picker rather than right away.
     * Weekday bit i checks cbs[i], so days 5 checks the first and third boxes. Mode 2 selects
     * rb_p3, mode 3 selects rb_pn, and any other mode, including 1, selects rb_p1. This is the
     * reverse of getRepeat.
     */
    private void setTime(final int hour, final int minute, int days, int mode) {
        mHourPicker.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHourPicker.setCurrentPosition(hour);
                mMinutePicker.setCurrentPosition(minute);
            }
        }, 25);

        for (int i = 0; i < cbs.length; i++) {
            int flag = 1 << i;
            cbs[i].setChecked((days & flag) == flag);
        }
        Log.i(TAG, "hour=" + hour + ";minute:" + minute + ", week=" + days + ", mode=" + mode);
        switch (mode) {
            case 2:
                rbs[1].setChecked(true);
                break;
            case 3:
                rbs[2].setChecked(true);
                break;
            default:
                rbs[0].setChecked(true);
                break;
        }
    }

    /**
     * On a null result or a nonzero result code, only the loading dialog is dismissed and the
     * screen stays open. For an insert, the habitUid from the response data is stored on the habit
     * before the cache is reset and the habit is returned to the caller.
     */
    private void addHabit(final Habit habit, int hour, int minute, final boolean update) {
        showLoadDialog();
        DataService.editHabit(habit, hour, minute, update, new Callback() {
            @Override
            public void onResponse(Result result) {
                dismissLoadDialog();
                if (result == null || result.getResultCode() != 0)
                    return;
                if (!update) {
                    JSONObject jb = result.getData();
                    habit.setHabitUid(jb.getLong("habitUid"));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast("保存成功");
                        HabitData.getInstance().resetHabit(habit);
                        setResult(RESULT_OK, new Intent().putExtra("k_habit", habit).putExtra("k_action", Basic.AC_THEME_SAVE));
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Maps rb_p1 to 1 and rb_p3 to 2; rb_pn and any other id give 3.
     */
    private int getRepeat(int res) {
        int mode = 3;
        switch (res) {
            case R.id.rb_p1:
                mode = 1;
                break;
            case R.id.rb_p3:
                mode = 2;
                break;
            case R.id.rb_pn:
                break;
        }
        return mode;
    }
}
