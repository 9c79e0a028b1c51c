/*
 * A relation choice shown in the relation list. Only name is written to and read from a Parcel, so
 * after unparceling isChecked, hide, head and auto are back at false, false, 0 and 0.
 */
package com.selvolor.family;

import android.os.Parcel;
import android.os.Parcelable;

public class MemberRelation implements Parcelable {

    public String name;
    public boolean isChecked;
    public boolean hide;
    public int head;
    public int auto; //0 non auto,1 auto

    /**
     * createFromParcel must read fields in the same order writeToParcel writes them, and today
     * that is name alone.
     */
    public static final Creator<MemberRelation> CREATOR = new Creator<MemberRelation>() {
        @Override
        public MemberRelation createFromParcel(Parcel source) {
            MemberRelation relation = new MemberRelation();
            relation.name = source.readString();
            return relation;
        }

        @Override
        public MemberRelation[] newArray(int size) {
            return new MemberRelation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }
}
