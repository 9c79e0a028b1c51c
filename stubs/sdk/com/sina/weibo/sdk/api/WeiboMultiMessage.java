// Stand-in for the Weibo SDK 4.x (not served): what a share sends (the app sets a TextObject
// as mediaObject or an ImageObject).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public Object mediaObject;
    public ImageObject imageObject;
}
