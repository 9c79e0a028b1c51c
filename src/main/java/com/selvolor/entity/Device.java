/*
 * Plain data holder for one bound device, filled by fastjson through its setters and compared by
 * uid alone. deviceGid is kept non-null, and equals and hashCode both depend only on deviceUid, so
 * lists and sets of devices match entries by uid.
 */
package com.selvolor.entity;

/**
 * A bound device (fastjson bean from "bindDevList"). Two Device objects are equal when their
 * deviceUid is equal; a uid below 1 means "no device".
 */
public class Device {
    private long   deviceUid;
    private String deviceName;
    private String devPicture;
    private String birthday;   // "yyyy-MM-dd" or "yyyyMMdd"
    private int    gender;     // 1 = boy
    private String relation;   // empty: baby info not set yet
    private int    owner;      // 1 = admin
    private String qrCode;
    private String sn;
    private String deviceGid = "";  // chat group jid

    public Device() {
    }

    public long getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(long deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDevPicture() {
        return devPicture;
    }

    public void setDevPicture(String devPicture) {
        this.devPicture = devPicture;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getDeviceGid() {
        return deviceGid;
    }

    public void setDeviceGid(String deviceGid) {
        // Mapping null to empty keeps the field's invariant (it starts as ""), so getDeviceGid
        // never returns null and callers can test it with isEmpty.
        this.deviceGid = deviceGid == null ? "" : deviceGid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Device)) return false;
        // Only the uid counts: two objects with the same uid but a different name, picture or
        // relation are equal, so list contains or remove calls find a stored device from a fresh
        // copy.
        return deviceUid == ((Device) o).deviceUid;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same result as Long.hashCode, so it agrees
        // with equals; for example uid 0x100000001 gives 0x100000000, which casts to 0.
        return (int) (deviceUid ^ (deviceUid >>> 32));
    }

    @Override
    public String toString() {
        // Leaves out devPicture and qrCode.
        return "Device{deviceUid=" + deviceUid + ", deviceName=" + deviceName + ", sn=" + sn
                + ", owner=" + owner + ", relation=" + relation + ", gender=" + gender
                + ", birthday=" + birthday + ", deviceGid=" + deviceGid + "}";
    }
}
