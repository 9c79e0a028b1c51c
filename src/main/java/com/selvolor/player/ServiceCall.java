/*
 * Callback interface whose single method hands over a PlayCall for service binding.
 */
package com.selvolor.player;

/**
 * 绑定服务
 */
public interface ServiceCall {
    void doServiceBind(PlayCall callback);
}
