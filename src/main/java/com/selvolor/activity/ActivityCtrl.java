/*
 * Static helpers that build the Intent for each screen, put its extras under the key names the
 * target screen reads, and start it from the given Activity. Most helpers use
 * startActivityForResult, so the calling Activity gets the result back in its own
 * onActivityResult. The habit create and edit helpers use request code 12, and every other
 * result-returning launch uses 11. The share helpers use plain startActivity and return nothing,
 * and several helpers replace the default transition with a bottom slide.
 */
package com.selvolor.activity;

import android.app.Activity;
import android.content.Intent;

import com.selvolor.R;
import com.selvolor.chat.ChatActivity;
import com.selvolor.entity.Basic;
import com.selvolor.entity.Habit;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.HabitTheme;
import com.selvolor.family.MemberMainActivity;
import com.selvolor.habit.HabitAddActivity;
import com.selvolor.habit.MusicMoreActivity;
import com.selvolor.habit.MusicShareActivity;
import com.selvolor.habit.ThemeDetailChoiceActivity;
import com.selvolor.habit.ThemeDetailCollectActivity;
import com.selvolor.habit.ThemeDetailInfoActivity;
import com.selvolor.habit.ThemeListActivity;
import com.selvolor.player.PlayListActivity;
import com.selvolor.player.PlayMainActivity;

import java.util.ArrayList;

//界面跳转管理类
//如果界面有要传递参数则用这个类来做中转
public class ActivityCtrl {

    /**
     * No extras are put, so the editor receives no k_habit. Request code 12 is shared only with
     * the edit overload below.
     */
    public static void toHabitAddActivity(final Activity activity) {//新建
        Intent intent = new Intent(activity, HabitAddActivity.class);
        activity.startActivityForResult(intent, 12);
    }

    public static void toHabitAddActivity(final Activity activity, final Habit habit) {//编辑
        Intent intent = new Intent(activity, HabitAddActivity.class);
        // The habit travels as a Serializable or Parcelable extra, so Habit has to be one of these
        // for this putExtra call to compile.
        intent.putExtra("k_habit", habit);
        activity.startActivityForResult(intent, 12);
    }

    public static void toHabitAddActivity(final Activity activity, final HabitTheme theme, final ArrayList<String> list) {
        Intent intent = new Intent(activity, HabitAddActivity.class);
        // Unlike the two overloads above, this one returns under request code 11 and sends
        // k_action AC_THEME_SET together with the theme and the string list.
        intent.putExtra("k_action", Basic.AC_THEME_SET);
        intent.putExtra("k_list", list);
        intent.putExtra("k_theme", theme);
        activity.startActivityForResult(intent, 11);
    }

    //专辑类型
    public static void toThemeListActivity(final Activity activity, final int albumType, final int action) {
        // Delegates with a null classify, so the list screen receives k_classify with no value.
        toThemeListActivity(activity, albumType, action, null);
    }

    //专辑类型, 分类
    public static void toThemeListActivity(final Activity activity, final int albumType, final int action, final String classify) {
        Intent intent = new Intent(activity, ThemeListActivity.class);
        intent.putExtra("k_classify", classify);
        intent.putExtra("k_action", action);
        intent.putExtra("albumType", albumType);
        activity.startActivityForResult(intent, 11);
    }

    public static void toThemeDetailActivity(final Activity activity, final HabitTheme theme, final int action) {
        Class<?> clazz;
        // AC_THEME_UPDATE opens the choice screen, AC_THEME_COLLECT the collect screen and any
        // other value the info screen. The action is still sent as k_action, so the chosen screen
        // can read it too.
        switch (action) {
            case Basic.AC_THEME_UPDATE:
                clazz = ThemeDetailChoiceActivity.class;
                break;
            case Basic.AC_THEME_COLLECT:
                clazz = ThemeDetailCollectActivity.class;
                break;
            default:
                clazz = ThemeDetailInfoActivity.class;
                break;
        }

        Intent intent = new Intent(activity, clazz);
        intent.putExtra("k_action", action);
        intent.putExtra("k_theme", theme);
        activity.startActivityForResult(intent, 11);
    }

    public static void toThemeDetailActivity(final Activity activity, final HabitTheme theme
            , final int action, final ArrayList<String> list) {
        Class<?> clazz;
        // Only AC_THEME_UPDATE is special-cased here, so AC_THEME_COLLECT falls through to the
        // info screen, unlike in the three-argument overload.
        switch (action) {
            case Basic.AC_THEME_UPDATE:
                clazz = ThemeDetailChoiceActivity.class;
                break;
            default:
                clazz = ThemeDetailInfoActivity.class;
                break;
        }

        Intent intent = new Intent(activity, clazz);
        intent.putStringArrayListExtra("k_list", list);
        intent.putExtra("k_action", action);
        intent.putExtra("k_theme", theme);
        activity.startActivityForResult(intent, 11);
    }

    /**
     * The index is sent as given and is not checked against the size of the list.
     */
    public static void toMusicMoreActivity(final Activity activity, final long pid, final ArrayList<HabitMusic> list, final int idx, final String url) {
        Intent intent = new Intent(activity, MusicMoreActivity.class);
        intent.putExtra("k_list", list);
        intent.putExtra("k_idx", idx);
        intent.putExtra("k_url", url);
        intent.putExtra("k_pid", pid);
        activity.startActivityForResult(intent, 11);
        // overridePendingTransition has to follow the start call so that the bottom slide replaces
        // the default animation for this transition.
        activity.overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
    }

    public static void toChatActivity(final Activity activity) {
        activity.startActivityForResult(new Intent(activity, ChatActivity.class), 11);
    }

    public static void toMemberMainActivity(final Activity activity) {
        activity.startActivityForResult(new Intent(activity, MemberMainActivity.class), 11);
    }

    public static void toPlayMainActivity(final Activity activity) {
        activity.startActivityForResult(new Intent(activity, PlayMainActivity.class), 11);
        activity.overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
    }

    public static void toPlayListActivity(final Activity activity, final ArrayList<HabitMusic> list, final int page, final int idx) {
        Intent it = new Intent(activity, PlayListActivity.class);
        it.putExtra("k_page", page);
        it.putExtra("k_list", list);
        it.putExtra("k_idx", idx);
        activity.startActivityForResult(it, 11);
        activity.overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
    }

    public static void toMusicShareActivity(final Activity activity, final HabitMusic music, final boolean isFromPlay) {
        Intent it = new Intent(activity, MusicShareActivity.class);
        it.putExtra("k_music", music);

        // The share screen is started without a result, so the caller's onActivityResult never
        // sees it. The bottom slide runs only when isFromPlay is true; otherwise the default
        // transition is used.
        activity.startActivity(it);

        if (isFromPlay) {
            activity.overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
        }
    }

    /**
     * Same as the music overload, but the theme goes under k_theme, so the share screen gets
     * either k_music or k_theme depending on which overload was called.
     */
    public static void toMusicShareActivity(final Activity activity, final HabitTheme theme, final boolean isFromPlay) {
        Intent it = new Intent(activity, MusicShareActivity.class);
        it.putExtra("k_theme", theme);

        activity.startActivity(it);
        if (isFromPlay) {
            activity.overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
        }
    }

}
