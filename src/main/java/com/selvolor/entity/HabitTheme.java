/*
 * Album bean that fastjson fills from the server and that Parcels carry between components. The
 * type and albumUid values named in the class comment mark the special lists, and HabitTheme(int)
 * builds an entry that has only a type. The Parcel constructor and writeToParcel must agree field
 * for field, and CREATOR uses the former to rebuild an album.
 */
package com.selvolor.entity;

import android.os.Parcel;

/**
 * An album (fastjson bean from "albumList"). type: 1 morning, 2 night, 3 other, 99999 collect.
 * albumUid 1 is the favourites, 2 the recommended list.
 */
public class HabitTheme extends Basic {
    private long   albumUid;
    private int    type;
    private String title;
    private String icon;
    private String description;
    private int    songCount;
    private int    playCount;
    private int    favoriteCount;
    private String groupName;

    public HabitTheme() {
    }

    /**
     * Sets only the type: albumUid stays 0, the counts stay 0 and every string stays null until
     * the setters run.
     */
    public HabitTheme(int type) {
        this.type = type;
    }

    /**
     * Reads one long, one int, three strings, three ints and one string, in the order
     * writeToParcel writes them; changing the order on one side only corrupts every later field.
     */
    protected HabitTheme(Parcel in) {
        albumUid = in.readLong();
        type = in.readInt();
        title = in.readString();
        icon = in.readString();
        description = in.readString();
        songCount = in.readInt();
        playCount = in.readInt();
        favoriteCount = in.readInt();
        groupName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format for the constructor above, so a new field must be added at
        // the same position in both places.
        dest.writeLong(albumUid);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(icon);
        dest.writeString(description);
        dest.writeInt(songCount);
        dest.writeInt(playCount);
        dest.writeInt(favoriteCount);
        dest.writeString(groupName);
    }

    /**
     * Parcel calls this to rebuild albums; createFromParcel delegates to the protected
     * constructor.
     */
    public static final Creator<HabitTheme> CREATOR = new Creator<HabitTheme>() {
        @Override
        public HabitTheme createFromParcel(Parcel in) {
            return new HabitTheme(in);
        }

        @Override
        public HabitTheme[] newArray(int size) {
            return new HabitTheme[size];
        }
    };

    public long getAlbumUid() {
        return albumUid;
    }

    public void setAlbumUid(long albumUid) {
        this.albumUid = albumUid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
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

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
