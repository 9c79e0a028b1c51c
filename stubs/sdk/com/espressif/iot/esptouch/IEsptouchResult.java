// Stand-in for esptouch (not served): one device's answer to Wi-Fi provisioning (see EsptouchTask).
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
    /** The answering device's MAC. */
    String getBssid();

    boolean isSuc();

    boolean isCancelled();
}
