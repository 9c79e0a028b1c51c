package com.selvolor.entity;

/**
 * A home page banner (fastjson bean from "bannerList"): image and the link it opens.
 */
public class Banner {
    private String icon;
    private String url;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
