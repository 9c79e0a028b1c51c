/*
 * Envelope for every server reply, mapped by fastjson through its setters. The payload stays a raw
 * JSONObject for each caller to read by key.
 */
package com.selvolor.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * Server reply envelope: {resultCode, message, data, access_token}; resultCode 0 is success.
 */
public class Result {
    private int        resultCode;
    private String     message;
    /**
     * Left untyped so each caller can take its own keys or arrays out of the payload.
     */
    private JSONObject data;
    /**
     * Named after the JSON key so fastjson binds it through getAccess_token and setAccess_token.
     */
    private String     access_token;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    @Override
    public String toString() {
        return "Result{resultCode=" + resultCode + ", message=" + message
                + ", data=" + data + ", access_token=" + access_token + "}";
    }
}
