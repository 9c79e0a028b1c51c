/*
 * Two public flags that callers set and read directly, with no locking.
 */
package com.selvolor.player;

public class PlayFlag
{
    // 收藏中
    public boolean isCollecting;
    // 播放动画中
    public boolean isPlayAnim;
}
