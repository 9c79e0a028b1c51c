/*
 * A parcelable record of a bind request, linking a named user and a named device with a timestamp.
 * It can be rebuilt from a Parcel through CREATOR, or made empty and filled through its public
 * fields.
 */
package com.selvolor.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BindRequest implements Parcelable {
    public String  customName;
    public long    customUid;
    public String  deviceName;
    public long    deviceUid;
    public long    timeStamp;

    /**
     * The framework uses this creator to rebuild instances and arrays when the object crosses a
     * Parcel boundary.
     */
    public static final Creator<BindRequest> CREATOR = new Creator<BindRequest>() {
        @Override
        public BindRequest createFromParcel(Parcel in) {
            return new BindRequest(in);
        }

        @Override
        public BindRequest[] newArray(int size) {
            return new BindRequest[size];
        }
    };

    /**
     * Leaves every field at its default, null or 0, for callers that fill the fields directly.
     */
    public BindRequest() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int arg1) {

        parcel.writeString(customName);
        parcel.writeLong(customUid);
        parcel.writeString(deviceName);
        parcel.writeLong(deviceUid);
        parcel.writeLong(timeStamp);
    }

    protected BindRequest(Parcel in) {
        customName = in.readString();
        customUid = in.readLong();
        deviceName = in.readString();
        deviceUid = in.readLong();
        timeStamp = in.readLong();
    }
}
