package com.selvolor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A category of habit themes, parcelled as title, type and then the typed album list.
 */
public class HabitClassify extends Basic {

    private String               title;
    private int                  type;
    private ArrayList<HabitTheme> albumList = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList<HabitTheme> getAlbumList() {
        return albumList;
    }

    public void setAlbumList(ArrayList<HabitTheme> albumList) {
        this.albumList = albumList;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *  May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(title);
        dest.writeInt(type);
        // Writes the list with the HabitTheme creator format; a null list is written as a null
        // marker.
        dest.writeTypedList(albumList);
    }

    public static final Creator<HabitClassify> CREATOR = new Creator<HabitClassify>() {
        @Override
        public HabitClassify createFromParcel(Parcel in) {
            HabitClassify t = new HabitClassify();
            t.title = in.readString();
            t.type = in.readInt();
            // Fills the already-created list rather than replacing it, so albumList is never null
            // after reading.
            in.readTypedList(t.albumList, HabitTheme.CREATOR);
            return t;
        }

        @Override
        public HabitClassify[] newArray(int size) {
            return new HabitClassify[size];
        }
    };
}
