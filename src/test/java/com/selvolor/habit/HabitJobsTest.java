/*
 * Tests the habit tab and the add and edit screens as a logged-in member. Habits are set up
 * through the server API, and the tests check both the visible rows and the habit list the server
 * keeps. The habit list shows the server's habits in order and then an add row, so two stock
 * habits give three rows. Screens are chained with next() and their results are returned with
 * back(), in the same way as the album tests.
 */
package com.selvolor.habit;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.HabitData;
import com.selvolor.widget.timepicker.HourPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class HabitJobsTest extends HabitTestBase {

    @Test
    public void habitListSwitchAndDelete() throws Exception {
        Object[] me = outside("13800000001");
        long dev = bind(me, null);
        // Adds a custom habit with one song, then updates it with no songs and switched off. This
        // leaves a habit that cannot be switched on again.
        long uid = api((String) me[1], "/api/habit/add", habitBody(dev, "读书", 401, 40101)).getJSONObject("data").getLongValue("habitUid");
        // a custom habit whose songs were all taken away, switched off
        api((String) me[1], "/api/habit/update", habitBody(dev, "读书", 401).fluentPut("habitUid", uid).fluentPut("enable", 0));
        ListView lv = habitTab(loginHome("13800000001"));
        // Four rows: two stock habits, the custom one and the add row.
        assertEquals(4, lv.getAdapter().getCount());   // three habits and the add row
        View first = row(lv, 0);
        assertEquals("晨间好习惯", text(first, R.id.tv_name));
        assertEquals("07:00", text(first, R.id.tv_time));
        assertEquals("一、二、三、四、五", text(first, R.id.tv_week));
        assertEquals("好习惯养成之旅", text(first, R.id.tv_classify));
        assertEquals("每天", text(row(lv, 1), R.id.tv_week));

        // the switch saves through the server
        ((Switch) first.findViewById(R.id.sw_of)).setChecked(false);
        // The switch saves asynchronously, so the test polls the server until the first habit's
        // enable value is 0.
        waitFor(() -> habits(dev).getJSONObject(0).getIntValue("enable") == 0);
        // a habit with no songs can't be switched on
        View custom = row(lv, 2);
        assertEquals("读书", text(custom, R.id.tv_name));
        ((Switch) custom.findViewById(R.id.sw_of)).setChecked(true);
        assertEquals("请为主题添加歌曲", lastToast());
        // The row is fetched again to check that the refused switch shows off.
        assertFalse(((Switch) row(lv, 2).findViewById(R.id.sw_of)).isChecked());

        // its theme changes among the custom themes (type 3)
        click(custom.findViewById(R.id.iv_theme));
        HabitAddActivity edit = next(HabitAddActivity.class);
        click(edit.findViewById(R.id.ly_theme));
        ThemeDetailChoiceActivity current = next(ThemeDetailChoiceActivity.class);
        // The current theme screen's right button leads to a theme list, which shows two custom
        // themes here.
        click(current.tvRight);   // 更改主题, in the list header
        ListView themes = next(ThemeListActivity.class).findViewById(R.id.lv_theme);
        waitFor(() -> themes.getAdapter().getCount() == 2);

        // a long press on a fixed habit does nothing; on a custom one it asks, then deletes
        Dialog shown = ShadowDialog.getLatestDialog();
        row(lv, 0).findViewById(R.id.iv_theme).performLongClick();
        assertSame(shown, ShadowDialog.getLatestDialog());
        custom.findViewById(R.id.iv_theme).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // Confirming removes the custom habit from both the list and the server.
        waitFor(() -> lv.getAdapter().getCount() == 3);
        assertEquals(2, habits(dev).size());
    }

    @Test
    public void habitChangesPushedByAnotherMemberRefreshTheList() throws Exception {
        Object[] admin = outside("13800000002"), me = outside("13800000001");
        // bind(me, admin) puts a second account on the device, so its habit changes reach this
        // member as pushes.
        long dev = bind(me, admin);
        ListView lv = habitTab(loginHome("13800000001"));
        assertEquals(3, lv.getAdapter().getCount());
        long uid = api((String) admin[1], "/api/habit/add", habitBody(dev, "午睡", 202, 20201)).getJSONObject("data").getLongValue("habitUid");
        // The test delivers the push the server sent to this member, and the list reloads from the
        // server. The new habit is inserted before the add row.
        deliverPush(lastPush((long) me[0]));   // 2040
        waitFor(() -> lv.getAdapter().getCount() == 4);
        assertEquals("午睡", text(row(lv, 2), R.id.tv_name));
        api((String) admin[1], "/api/habit/delete", "habitUid", uid);
        deliverPush(lastPush((long) me[0]));   // 2050
        waitFor(() -> lv.getAdapter().getCount() == 3);
    }

    @Test
    public void addHabitWithSongsChosenFromAnAlbum() throws Exception {
        Object[] me = outside("13800000001");
        long dev = bind(me, null);
        HomeActivity home = loginHome("13800000001");
        ListView lv = habitTab(home);
        // With the two stock habits, row 2 is the add row.
        row(lv, 2).findViewById(R.id.iv_theme).performClick();   // the add row
        HabitAddActivity add = next(HabitAddActivity.class);
        add.findViewById(R.id.ly_theme).performClick();
        ThemeChoiceActivity choice = next(ThemeChoiceActivity.class);
        choice.findViewById(R.id.tv_recommend).performClick();
        ThemeDetailChoiceActivity songs = next(ThemeDetailChoiceActivity.class);
        TextView total = songs.findViewById(R.id.tv_total);
        // The recommended album lists ten songs under a header. The total button then selects them
        // all, and its label changes to match.
        waitFor(() -> ((ListView) songs.findViewById(R.id.lv_music)).getAdapter().getCount() == 11);   // header and ten songs
        assertEquals("全选", total.getText().toString());
        total.performClick();
        assertEquals("全不选", total.getText().toString());
        click(songs.findViewById(R.id.tv_add));
        back(choice, songs);
        back(add, choice);
        // The add screen's summary counts the chosen songs.
        assertEquals("您已选择10首，将按天推送", text(add.getWindow().getDecorView(), R.id.tv_theme_smy));

        ((EditText) add.findViewById(R.id.et_name)).setText("晨间好习惯");
        add.findViewById(R.id.tv_right).performClick();
        // A name that is already in use is refused before the days are checked. With a new name,
        // the missing days are refused next.
        assertEquals("晨间好习惯已经存在", lastToast());
        ((EditText) add.findViewById(R.id.et_name)).setText("练琴");
        click(add.findViewById(R.id.tv_right));
        assertEquals("请设置播放的星期", lastToast());
        ((CheckBox) add.findViewById(R.id.cb_d3)).setChecked(true);
        ((HourPicker) add.findViewById(R.id.hp_hour)).setCurrentPosition(18);
        click(add.findViewById(R.id.tv_right));
        waitFor(add::isFinishing);
        back(home, add);
        assertEquals(4, lv.getAdapter().getCount());
        View row = row(lv, 2);
        assertEquals("练琴", text(row, R.id.tv_name));
        assertEquals("三", text(row, R.id.tv_week));
        JSONObject saved = habits(dev).getJSONObject(2);
        assertEquals(18, saved.getIntValue("hour"));
        // The habit is saved as the third habit with the recommended album, uid 2, and its ten
        // songs.
        assertEquals(2, saved.getJSONObject("album").getLongValue("albumUid"));
        assertEquals(10, saved.getJSONArray("songUidList").size());
    }

    @Test
    public void addAnAlbumToTheMorningHabit() throws Exception {
        long dev = bind(outside("13800000001"), null);
        HomeActivity home = loginHome("13800000001");
        ListView lv = habitTab(home);
        // Category 1 lists two albums. Item 1 has two songs, so its list has three rows with the
        // header.
        ActivityCtrl.toThemeListActivity(home, 1, 3, "晨间主题");
        ThemeListActivity albums = next(ThemeListActivity.class);
        ListView themes = albums.findViewById(R.id.lv_theme);
        waitFor(() -> themes.getAdapter().getCount() == 2);
        themes.performItemClick(null, 1, 0);   // 晨读国学
        ThemeDetailInfoActivity info = next(ThemeDetailInfoActivity.class);
        ListView music = info.findViewById(R.id.lv_music);
        waitFor(() -> music.getAdapter().getCount() == 3);
        // The plus button opens the add screen for the morning habit with the album's two songs.
        // It also loads that habit's days, so the test waits for the Friday box.
        info.findViewById(R.id.tv_plus).performClick();
        HabitAddActivity add = next(HabitAddActivity.class);
        assertEquals("您已选择2首，将按天推送", text(add.getWindow().getDecorView(), R.id.tv_theme_smy));
        waitFor(() -> ((CheckBox) add.findViewById(R.id.cb_d5)).isChecked());   // the morning habit's days
        // the listed habit keeps its songs until the change is saved
        assertEquals(Arrays.asList("10101", "10102", "10103"), HabitData.getInstance().getmHabitList().get(0).songUidList);
        add.findViewById(R.id.tv_right).performClick();
        waitFor(add::isFinishing);
        JSONObject saved = habits(dev).getJSONObject(0);
        assertEquals("晨间好习惯", saved.getString("title"));
        assertEquals(102, saved.getJSONObject("album").getLongValue("albumUid"));
        assertEquals(Arrays.asList("10201", "10202"), saved.getJSONArray("songUidList").toJavaList(String.class));
        assertEquals(3, lv.getAdapter().getCount());
    }

    @Test
    public void songChoiceWithNoThemeChangesToACustomTheme() throws Exception {
        bind(outside("13800000001"), null);
        HomeActivity home = loginHome("13800000001");
        // With no theme passed, the song choice screen opens on its own. Its right button still
        // leads to the list of two custom themes.
        ActivityCtrl.toThemeDetailActivity(home, null, 1, null);
        ThemeDetailChoiceActivity choice = next(ThemeDetailChoiceActivity.class);
        click(choice.tvRight);   // 更改主题
        ListView themes = next(ThemeListActivity.class).findViewById(R.id.lv_theme);
        waitFor(() -> themes.getAdapter().getCount() == 2);
    }
}
