/*
 * Holds a watch's settings as int fields plus three strings: the security guard list, the silence
 * list and a sleep status. Only getSleepStatus does more than store a value: it substitutes the
 * default on-22-00-06-30 when the stored value is empty or has an unexpected length.
 */
package com.selvolor.entity;

import android.text.TextUtils;

public class WatchSet {
    /**
     * The int fields are passed through unchanged; this class fixes no meaning for their values.
     */
    private int securityGuardEnable;
    private int silenceEnable;
    private int autoAnswer;
    private int callWhitelist;
    private int keepWifiConnect;
    private int locationStrategy;
    private int reportFaultOnOff;
    private int reserveBattery;
    private int smsWhitelist;
    private int watchAutoUpgrade;
    private int cellularDataUpgrade;
    /**
     * Kept as raw strings; nothing here splits or checks them.
     */
    private String securityGuardList;
    private String silenceList;
    /**
     * Stored exactly as set; the check happens only when it is read.
     */
    private String sleepStatus;

    public int getSecurityGuardEnable() {
        return securityGuardEnable;
    }

    public void setSecurityGuardEnable(int securityGuardEnable) {
        this.securityGuardEnable = securityGuardEnable;
    }

    public int getSilenceEnable() {
        return silenceEnable;
    }

    public void setSilenceEnable(int silenceEnable) {
        this.silenceEnable = silenceEnable;
    }

    public int getAutoAnswer() {
        return autoAnswer;
    }

    public void setAutoAnswer(int autoAnswer) {
        this.autoAnswer = autoAnswer;
    }

    public int getCallWhitelist() {
        return callWhitelist;
    }

    public void setCallWhitelist(int callWhitelist) {
        this.callWhitelist = callWhitelist;
    }

    public int getKeepWifiConnect() {
        return keepWifiConnect;
    }

    public void setKeepWifiConnect(int keepWifiConnect) {
        this.keepWifiConnect = keepWifiConnect;
    }

    public int getLocationStrategy() {
        return locationStrategy;
    }

    public void setLocationStrategy(int locationStrategy) {
        this.locationStrategy = locationStrategy;
    }

    public int getReportFaultOnOff() {
        return reportFaultOnOff;
    }

    public void setReportFaultOnOff(int reportFaultOnOff) {
        this.reportFaultOnOff = reportFaultOnOff;
    }

    public int getReserveBattery() {
        return reserveBattery;
    }

    public void setReserveBattery(int reserveBattery) {
        this.reserveBattery = reserveBattery;
    }

    public int getSmsWhitelist() {
        return smsWhitelist;
    }

    public void setSmsWhitelist(int smsWhitelist) {
        this.smsWhitelist = smsWhitelist;
    }

    public int getWatchAutoUpgrade() {
        return watchAutoUpgrade;
    }

    public void setWatchAutoUpgrade(int watchAutoUpgrade) {
        this.watchAutoUpgrade = watchAutoUpgrade;
    }

    public int getCellularDataUpgrade() {
        return cellularDataUpgrade;
    }

    public void setCellularDataUpgrade(int cellularDataUpgrade) {
        this.cellularDataUpgrade = cellularDataUpgrade;
    }

    public String getSecurityGuardList() {
        return securityGuardList;
    }

    public void setSecurityGuardList(String securityGuardList) {
        this.securityGuardList = securityGuardList;
    }

    public String getSilenceList() {
        return silenceList;
    }

    public void setSilenceList(String silenceList) {
        this.silenceList = silenceList;
    }

    public String getSleepStatus() {
        // TextUtils.isEmpty covers both null and the empty string, so an unset status also yields
        // the default.
        if (TextUtils.isEmpty(sleepStatus)) return "on-22-00-06-30";
        // Only the length is checked, 14 or 15 characters, not the content. The default itself is
        // 14 characters, so on-23-00-07-00 is kept, while on-9-00-06-30 at 13 characters is
        // replaced by the default.
        boolean b = (sleepStatus.length() == 14);
        b |= (sleepStatus.length() == 15);
        return b ? sleepStatus : "on-22-00-06-30";
    }

    /**
     * No validation happens here, so an invalid value is kept and only hidden by the getter.
     */
    public void setSleepStatus(String sleepStatus) {
        this.sleepStatus = sleepStatus;
    }

    /**
     * Prints the raw sleepStatus field rather than the defaulted value, so logs show what was
     * actually set. The first three ints are wrapped in single quotes, unlike the rest.
     */
    @Override
    public String toString() {
        return "WatchSet{" +
                "securityGuardEnable='" + securityGuardEnable + '\'' +
                ", silenceEnable='" + silenceEnable + '\'' +
                ", autoAnswer='" + autoAnswer + '\'' +
                ", callWhitelist=" + callWhitelist +
                ", keepWifiConnect=" + keepWifiConnect +
                ", locationStrategy=" + locationStrategy +
                ", reportFaultOnOff=" + reportFaultOnOff +
                ", reserveBattery=" + reserveBattery +
                ", smsWhitelist=" + smsWhitelist +
                ", watchAutoUpgrade=" + watchAutoUpgrade +
                ", cellularDataUpgrade=" + cellularDataUpgrade +
                ", securityGuardList=" + securityGuardList +
                ", silenceList=" + silenceList +
                ", sleepStatus=" + sleepStatus +
                '}';
    }
}
