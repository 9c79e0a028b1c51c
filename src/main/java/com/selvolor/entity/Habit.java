/*
 * Models one scheduled habit: its title, a time of day, an album, days, play settings and a list
 * of song ids. It travels between components as a Parcelable. toString renders it as JSON through
 * fastjson, and toHabit copies every field into another instance. The Parcel constructor and
 * writeToParcel must keep the same field order, or restored objects get shifted values.
 */
package com.selvolor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

public class Habit extends Basic {
    private String          classify;
    /**
     * Starts as an empty HabitTheme, so getAlbum is non-null on a freshly built Habit. It can
     * still become null through setAlbum or a Parcel that held null.
     */
    private HabitTheme album = new HabitTheme();
    private long            habitUid;
    private String          title;//习惯名字
    private int             hour;//小时
    private int             minute;//分钟
    private String          smy;//摘要
    private int             enable;//是否激活
    private int             daysofweek;//每周的第几天
    private int             listenDays;// 听音乐的天数
    private int             playType;// 播放类型
    private long            createAt;// 创建时间

    /**
     * Public, and also exposed through getter and setter. Callers can change the list in place,
     * which affects every Habit sharing it after toHabit.
     */
    public ArrayList<String> songUidList = new ArrayList<>();

    public Habit() {
    }

    public HabitTheme getAlbum() {
        return album;
    }

    public String getClassify() {
        return classify;
    }

    public void setClassify(String classify) {
        this.classify = classify;
    }
    public void setAlbum(HabitTheme album) {
        this.album = album;
    }

    public long getHabitUid() {
        return habitUid;
    }

    public void setHabitUid(long habitUid) {
        this.habitUid = habitUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Builds an HH:MM string from the stored hour and minute fields. For example, hour 7 and
     * minute 5 give "07:05", and hour 14 and minute 30 give "14:30".
     */
    public String getTime(){
        StringBuilder time = new StringBuilder();
        // Only values up to 9 get a leading zero, so 10 through 23 and 10 through 59 appear as
        // stored.
        if (hour <= 9) {
            time.append("0");
        }
        time.append(hour);
        time.append(":");

        if (minute <= 9) {
            time.append("0");
        }
        time.append(minute);

        return time.toString();
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public String getSmy() {
        return smy;
    }

    public void setSmy(String smy) {
        this.smy = smy;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getDaysofweek() {
        return daysofweek;
    }

    public void setDaysofweek(int daysofweek) {
        this.daysofweek = daysofweek;
    }

    public int getListenDays() {
        return listenDays;
    }

    public void setListenDays(int listenDays) {
        this.listenDays = listenDays;
    }

    public int getPlayType() {
        return playType;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public ArrayList<String> getSongUidList() {
        return songUidList;
    }

    public void setSongUidList(ArrayList<String> songUidList) {
        this.songUidList = songUidList;
    }

    /**
     * Copies the fields by assignment, so target ends up sharing this object's album and
     * songUidList instances rather than owning copies. Later changes made through either Habit
     * show up in both.
     */
    public void toHabit(Habit target) {
        target.classify = this.classify;
        target.habitUid = this.habitUid;
        target.album = this.album;
        target.title = this.title;
        target.smy = this.smy;
        target.enable = this.enable;
        target.daysofweek = this.daysofweek;
        target.listenDays = this.listenDays;
        target.playType = this.playType;
        target.createAt = this.createAt;
        target.songUidList = this.songUidList;
        target.minute = this.minute;
        target.hour = this.hour;
    }

    /**
     * fastjson serializes through getters, so values such as the formatted time also appear in the
     * output.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them, from album through classify.
     * Moving any read shifts every value after it.
     */
    protected Habit(Parcel in) {
        album = in.readParcelable(HabitTheme.class.getClassLoader());
        habitUid = in.readLong();
        title = in.readString();
        hour = in.readInt();
        minute = in.readInt();
        smy = in.readString();
        enable = in.readInt();
        daysofweek = in.readInt();
        listenDays = in.readInt();
        playType = in.readInt();
        createAt = in.readLong();
        // createStringArrayList makes a new list from the Parcel, which replaces the default list
        // set by the field initializer.
        songUidList = in.createStringArrayList();
        classify = in.readString();
    }

    /**
     * Writes album first and classify last. The Parcel constructor must read them in this same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(album, flags);
        dest.writeLong(habitUid);
        dest.writeString(title);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeString(smy);
        dest.writeInt(enable);
        dest.writeInt(daysofweek);
        dest.writeInt(listenDays);
        dest.writeInt(playType);
        dest.writeLong(createAt);
        dest.writeStringList(songUidList);
        dest.writeString(classify);
    }

    /**
     * Lets the framework rebuild single Habit objects and Habit arrays from a Parcel, using the
     * protected constructor.
     */
    public static final Creator<Habit> CREATOR = new Creator<Habit>() {
        @Override
        public Habit createFromParcel(Parcel in) {
            return new Habit(in);
        }

        @Override
        public Habit[] newArray(int size) {
            return new Habit[size];
        }
    };
}
