/*
 * Plain data holder for one push message, carrying the account uid, push index, device uid,
 * message id and duration, with getters, setters and a toString for logging.
 */
package com.selvolor.entity;

/**
 * 推送消息
 * 用户UID，推送索引，设备UID，消息ID，时长
 */

public class PushMsg {
    /**
     * Primitive fields start at 0, so an unset value cannot be told apart from a real zero.
     */
    private long accountUid;
    private int pushIndex;
    private long deviceUid;
    private long msgId;
    private int duration;

    public long getAccountUid() {
        return accountUid;
    }

    public void setAccountUid(long accountUid) {
        this.accountUid = accountUid;
    }

    public int getPushIndex() {
        return pushIndex;
    }

    public void setPushIndex(int pushIndex) {
        this.pushIndex = pushIndex;
    }

    public long getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(long deviceUid) {
        this.deviceUid = deviceUid;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Prints every field in declaration order.
     */
    @Override
    public String toString() {
        return "PushMsg{" +
                "accountUid=" + accountUid +
                ", pushIndex=" + pushIndex +
                ", deviceUid=" + deviceUid +
                ", msgId=" + msgId +
                ", duration=" + duration +
                '}';
    }
}
