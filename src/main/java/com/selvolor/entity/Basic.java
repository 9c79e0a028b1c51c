package com.selvolor.entity;

import android.os.Parcelable;

/**
 * Base for parcelable entities, holding shared intent keys and action codes; it reports no special
 * contents such as file descriptors.
 */
public abstract class Basic implements Parcelable {

    public static final String ACTION_HABIT_CHANGED = "action.habit.changed";
    public static final String k_list               = "k_list";
    public static final String k_theme              = "k_theme";
    public static final String k_classify           = "k_classify";
    public static final String k_habit              = "k_habit";
    public static final String k_url                = "k_url";
    public static final String k_action             = "k_action";
    public static final String k_pid                = "k_pid";
    public static final String k_music              = "k_music";
    /**
     * The collect and refer theme ids sit far above the morning and night ids, so they cannot
     * clash with those two.
     */
    public static final int    THEME_COLLECT        = 99999;
    public static final int    THEME_REFER          = 100000;
    public static final int    THEME_MORNING        = 1;
    public static final int    THEME_NIGHT          = 2;

    public static final int HABIT_MORNING         = 1;   // 晨间模式
    public static final int HABIT_NIGHT           = 2;   // 夜间模式
    public static final int HABIT_AUTO            = 3;   // 自动

    public static final String k_ids                = "k_ids";
    public static final String k_idx                = "k_idx";
    public static final String k_collect            = "k_collect";
    public static final String k_status             = "k_status";
    public static final String k_flag               = "k_flag";

    /**
     * Action codes for theme and collection operations; each must stay distinct.
     */
    public static final int AC_THEME_UPDATE          = 1;
    public static final int AC_THEME_CHOICE          = 2;
    public static final int AC_THEME_QUERY           = 3;
    public static final int AC_THEME_SET             = 4;
    public static final int AC_COLLECT_UPDATE        = 5;
    public static final int AC_THEME_COLLECT         = 6;
    public static final int AC_THEME_SAVE            = 7;
    public static final String ALBUM_TYPE            = "albumType";
    public static final String k_page                = "k_page";

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshalled
     * by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
