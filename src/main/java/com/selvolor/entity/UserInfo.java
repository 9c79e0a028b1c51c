/*
 * Mutable holder for the signed-in user's state: login flags, phone number, password, access
 * token, uid and push device id, exposed through getters and setters that perform no checks.
 */
package com.selvolor.entity;

public class UserInfo {
    private boolean isLogin;
    private boolean isRemindPwd;
    private String phoneNum;
    private String pwd;
    private String accessToken;
    /**
     * Boxed Long, so it stays null until setUid is called; SearchKey reads it to scope the search
     * history to this user.
     */
    private Long uid;
    /**
     * Explicitly false here; the other booleans also start false by default.
     */
    private boolean loginInOtherDevice = false;

    private String pushDeviceId;

    public String getPushDeviceId() {
        return pushDeviceId;
    }

    public void setPushDeviceId(String pushDeviceId) {
        this.pushDeviceId = pushDeviceId;
    }

    public boolean isLoginInOtherDevice() {
        return loginInOtherDevice;
    }

    public void setLoginInOtherDevice(boolean loginInOtherDevice) {
        this.loginInOtherDevice = loginInOtherDevice;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    public boolean isRemindPwd() {
        return isRemindPwd;
    }

    public void setRemindPwd(boolean remindPwd) {
        isRemindPwd = remindPwd;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getPwd() {
        return pwd;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
