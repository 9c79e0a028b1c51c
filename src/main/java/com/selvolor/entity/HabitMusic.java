/*
 * Song bean that fastjson fills from the server and that Android Parcels carry between components.
 * The Parcel constructor reads the fields back in exactly the order writeToParcel writes them, and
 * CREATOR is the hook that rebuilds instances. toOther copies the whole state into an existing
 * object, and checked travels with the rest, so a selection survives a parcel round trip.
 */
package com.selvolor.entity;

import android.os.Parcel;

/**
 * A song (fastjson bean from "songList"). duration is in seconds; favorite is 0/1; idx is the
 * 1-based place in search results; checked is the selection in choice mode.
 */
public class HabitMusic extends Basic {
    private long    songUid;
    private long    albumUid;
    private String  title;
    private String  url;
    private int     duration;
    private int     playCount;
    private int     favoriteCount;
    private int     favorite;
    private int     idx;
    private String  groupName;
    private boolean checked;

    public HabitMusic() {
    }

    /**
     * Must read the same types in the same order as writeToParcel (two longs, two strings, five
     * ints, one string, one byte); moving or adding a field on one side only shifts every later
     * value.
     */
    protected HabitMusic(Parcel in) {
        songUid = in.readLong();
        albumUid = in.readLong();
        title = in.readString();
        url = in.readString();
        duration = in.readInt();
        playCount = in.readInt();
        favoriteCount = in.readInt();
        favorite = in.readInt();
        idx = in.readInt();
        groupName = in.readString();
        // The boolean travels as one byte: 1 for true, 0 for false.
        checked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(songUid);
        dest.writeLong(albumUid);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeInt(duration);
        dest.writeInt(playCount);
        dest.writeInt(favoriteCount);
        dest.writeInt(favorite);
        dest.writeInt(idx);
        dest.writeString(groupName);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    /**
     * Parcel uses this to rebuild a song from its bytes; newArray only sizes an empty array for
     * typed array reads.
     */
    public static final Creator<HabitMusic> CREATOR = new Creator<HabitMusic>() {
        @Override
        public HabitMusic createFromParcel(Parcel in) {
            return new HabitMusic(in);
        }

        @Override
        public HabitMusic[] newArray(int size) {
            return new HabitMusic[size];
        }
    };

    /**
     * Overwrites every field of other with this song's values.
     */
    public void toOther(HabitMusic other) {
        // Assigns into the given object rather than making a new one, so an instance already held
        // elsewhere takes these values without being replaced. The String fields end up shared
        // between both objects.
        other.songUid = songUid;
        other.albumUid = albumUid;
        other.title = title;
        other.url = url;
        other.duration = duration;
        other.playCount = playCount;
        other.favoriteCount = favoriteCount;
        other.favorite = favorite;
        other.idx = idx;
        other.groupName = groupName;
        other.checked = checked;
    }

    public long getSongUid() {
        return songUid;
    }

    public void setSongUid(long songUid) {
        this.songUid = songUid;
    }

    public long getAlbumUid() {
        return albumUid;
    }

    public void setAlbumUid(long albumUid) {
        this.albumUid = albumUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        // Leaves out the play and favourite counts, idx, groupName and checked.
        return "HabitMusic{songUid=" + songUid + ", albumUid=" + albumUid + ", title=" + title
                + ", url=" + url + ", duration=" + duration + ", favorite=" + favorite + "}";
    }
}
