/*
 * Holds one snapshot of player state and moves it between components. The state covers the playing
 * flag, position and duration in milliseconds, track and list ids, local path, list counts, mode
 * and volume. create and toOther copy it field by field, writeToParcel and CREATOR carry it
 * through a Parcel, and toJson and setStatus exchange a smaller JSON subset. Static helpers turn
 * durations into clock strings and build Intents that send CMD_ commands under k_cmd to
 * PlayService.
 */
package com.selvolor.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.entity.Basic;
import com.selvolor.entity.HabitMusic;

import java.util.ArrayList;

/**
 * 播放器状态
 */
public class PlayStatus extends Basic {
    /**
     * The CMD_ values travel as the int extra under k_cmd; the static helpers in this class send
     * CMD_LIST, CMD_PIDX and CMD_COLLECT.
     */
    public static final int CMD_LAST = 1;//上一首
    public static final int CMD_NEXT = 2;//下一首
    public static final int CMD_PLAY = 3;//播主始一首
    public static final int CMD_SEEK = 4;//拖动
    public static final int CMD_LIST = 5;//播放指定列表
    public static final int CMD_MODE = 6;//播放模式
    public static final int CMD_PAGE = 7;//显示页
    public static final int CMD_PIDX = 8;//播放指定位置音乐
    public static final int CMD_COLLECT = 9;//喜欢收藏
    public static final int CMD_PLUS = 10;//音量加
    public static final int CMD_MINUS = 11;//音量减
    public static final int CMD_FOCUS = 12;//焦点
    public static final int CMD_PUSH = 13;//推送音乐

    /**
     * These are the values mode is meant to hold; mode starts as MODE_ALL, but setStatus or a
     * parcel can write any int into it.
     */
    public static final int MODE_ONE = 1;//单曲循环
    public static final int MODE_ALL = 2;//列表循环
    public static final int MODE_RDM = 3;//随机播放

    public static final String k_cmd = "k_cmd";


    public boolean isPlaying;//是否播放
    public int from;//来源，标记是哪一个界面
    /**
     * 毫针总时长
     */
    public long dur;
    /**
     * 毫针位置
     */
    public long pos;

    /**
     * 音乐ID
     */
    public long id;

    /**
     * 歌单ID
     */
    public long pid;

    /**
     * 手机本地缓存路径
     */
    public String url;

    /**
     * 同歌单的音乐总数
     */
    public int num;

    /**
     * 音乐在同歌单音乐中的序号
     */
    public int idx;

    /**
     * 总歌单数
     */
    public int sum;

    /**
     * 播放模式
     * 1：单曲循环
     * 2：列表循环
     * 3：随机播放
     */
    public int mode = MODE_ALL;

    /**
     * 声音大小
     */
    public int volume;

    /**
     * 扩展字段
     */
    public long i;


    /**
     * Returns a new instance whose fields are filled from this one by toOther.
     */
    public PlayStatus create() {
        PlayStatus copy = new PlayStatus();
        toOther(copy);
        return copy;
    }

    /**
     * This object is the source and the argument is the target, whose every state field is
     * overwritten. A field added to the class must also be added here, in writeToParcel and in
     * createFromParcel.
     */
    public void toOther(PlayStatus old) {
        old.isPlaying = isPlaying;
        old.from = from;
        old.dur = dur;
        old.pos = pos;
        old.id = id;
        old.pid = pid;
        old.url = url;
        old.num = num;
        old.idx = idx;
        old.sum = sum;
        old.mode = mode;
        old.volume = volume;
        old.i = i;
    }

    @Override
    public String toString() {
        // Meant for logging; id, pid, url, num and i are left out.
        return "{" +
                "isPlaying=" + isPlaying +
                ", from=" + from +
                ", mode=" + mode +
                ", volume=" + volume +
                ", sum=" + sum +
                ", idx=" + idx +
                ", dur=" + dur +
                ", pos=" + pos +
                '}';
    }

    /**
     * 发送到第三方
     */
    public String toJson() {
        // Only pid, id, mode, url and a position are sent; the playing flag, counts, duration and
        // volume stay local.
        JSONObject obj = new JSONObject();
        obj.put("pid", pid);
        obj.put("id", id);
        obj.put("mode", mode);
        obj.put("url", url);
        // Position is reset to 0 only when less than 1500 ms remain and under 1000 ms have played,
        // e.g. dur 1200 and pos 500 send 0, while dur 200000 and pos 199000 send 199000 because
        // pos is not under 1000.
        if (dur - pos < 1500 && pos < 1_000) {//快完成了，却不足2秒，则从头播放
            obj.put("pos", 0L);
        } else {//一种是完成了，或者半途中进入，均从当前播放的时间点开始播放
            obj.put("pos", pos);
        }
        return obj.toJSONString();
    }

    /**
     * 接收第三方
     */
    public void setStatus(String status) {
        // pid, id and mode are read as boxed values and unboxed into primitive fields, so a
        // missing key throws. pos is read only when present and otherwise keeps its previous
        // value, and fields outside the JSON are left unchanged.
        JSONObject obj = JSONObject.parseObject(status);
        Log.i("PS", "status=" + obj.toJSONString());
        pid = obj.getLong("pid");
        id = obj.getLong("id");
        mode = obj.getInteger("mode");
        url = obj.getString("url");
        if (obj.containsKey("pos"))
            pos = obj.getLong("pos");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values are read back by position, so this write order must match the read order
        // in createFromParcel exactly; the boolean travels as int 1 or 0.
        dest.writeInt(isPlaying ? 1 : 0);
        dest.writeInt(from);
        dest.writeLong(dur);
        dest.writeLong(pos);
        dest.writeLong(id);
        dest.writeLong(pid);
        dest.writeString(url);
        dest.writeInt(num);
        dest.writeInt(idx);
        dest.writeInt(sum);
        dest.writeInt(mode);
        dest.writeInt(volume);
        dest.writeLong(i);
    }


    public static final Parcelable.Creator<PlayStatus> CREATOR = new Parcelable.Creator<PlayStatus>() {
        @Override
        public PlayStatus createFromParcel(Parcel in) {
            PlayStatus ps = new PlayStatus();
            // Any int other than 1 reads back as not playing.
            ps.isPlaying = in.readInt() == 1;
            ps.from = in.readInt();
            ps.dur = in.readLong();
            ps.pos = in.readLong();
            ps.id = in.readLong();
            ps.pid = in.readLong();
            ps.url = in.readString();
            ps.num = in.readInt();
            ps.idx = in.readInt();
            ps.sum = in.readInt();
            ps.mode = in.readInt();
            ps.volume = in.readInt();
            ps.i = in.readLong();
            return ps;
        }

        @Override
        public PlayStatus[] newArray(int size) {
            return new PlayStatus[size];
        }
    };

    //转换时长为字符串，毫秒
    public static String getPos(long pos) {
        // Whole seconds come from integer division, so 59999 ms shows as "00:59".
        return getDur(pos / 1_000);
    }

    //转换时长为字符串，单位：秒
    public static String getDur(long ds) {
        String str;
        // Under one hour gives two-digit minutes and seconds, e.g. 75 gives "01:15" and 754 gives
        // "12:34".
        if (ds >= 60 && ds <= 60 * 60 - 1) {
            long fen = ds / 60;
            long miao = ds % 60;
            if (fen >= 0 && fen <= 9) {
                if (miao >= 0 && miao <= 9) {
                    str = "0" + fen + ":0" + miao;
                } else {
                    str = "0" + fen + ":" + miao;
                }
            } else {
                if (miao >= 0 && miao <= 9) {
                    str = fen + ":0" + miao;
                } else {
                    str = fen + ":" + miao;
                }
            }
        } else if (ds >= 10 && ds <= 60 - 1) {
            // Covers 10 to 59 seconds, e.g. 42 gives "00:42".
            str = "00" + ":" + ds;
        } else if (ds >= 0 && ds <= 9) {
            // Covers 0 to 9 seconds, e.g. 7 gives "00:07".
            str = "00" + ":0" + ds;
        } else {
            // An hour or more prints the hours without padding and pads minutes and seconds, e.g.
            // 3605 gives "1:00:05" and 45296 gives "12:34:56".
            long shi = ds / (60 * 60);
            long fen = ds % (60 * 60) / 60;
            long miao = ds % 60;
            if (fen >= 0 && fen <= 9) {
                if (miao >= 0 && miao <= 9) {
                    str = shi + ":0" + fen + ":0" + miao;
                } else {
                    str = shi + ":0" + fen + ":" + miao;
                }
            } else {
                if (miao >= 0 && miao <= 9) {
                    str = shi + ":" + fen + ":0" + miao;
                } else {
                    str = shi + ":" + fen + ":" + miao;
                }
            }
        }
        return str;
    }

    //点击音乐
    public static void clickListPlay(Activity act, int from, long pid, ArrayList<HabitMusic> list, int idx, String url) {
        // Same as the full overload with show false, so no activity is opened.
        clickListPlay(act, from, pid, list, idx, url, false);
    }

    //点击音乐
    public static void clickListPlay(Activity act, int from, long pid, ArrayList<HabitMusic> list, int idx, String url, boolean show) {
        // The page, list, url, index and list id travel as extras, and k_flag carries show.
        // startService only queues the command, so the player screen opens right after the request
        // is sent, not after playback starts.
        Intent it = new Intent(act, PlayService.class);
        it.putExtra(k_cmd, CMD_LIST);
        it.putExtra("k_flag", show);
        it.putExtra("k_page", from);
        it.putExtra("k_list", list);
        it.putExtra("k_url", url);
        it.putExtra("k_idx", idx);
        it.putExtra("k_pid", pid);
        act.startService(it);
        if (show)
            ActivityCtrl.toPlayMainActivity(act);
    }

    //点击音乐
    public static void clickMusicPlay(Context act, int from, int idx) {
        // Only the page and index travel with CMD_PIDX; no list is sent.
        Intent it = new Intent(act, PlayService.class);
        it.putExtra(k_cmd, CMD_PIDX);
        it.putExtra("k_page", from);
        it.putExtra("k_idx", idx);
        act.startService(it);
    }

    //喜欢收藏
    public static void collect(Context act, int from, int collect, long[] ids) {
        // The collect value and the ids array are passed to PlayService as given, together with
        // the page.
        Intent it = new Intent(act, PlayService.class);
        it.putExtra(k_cmd, CMD_COLLECT);
        it.putExtra("k_collect", collect);
        it.putExtra("k_ids", ids);
        it.putExtra("k_page", from);
        act.startService(it);
    }


}
