// Stand-in for esptouch (not served): told of each device that answers (see EsptouchTask).
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
