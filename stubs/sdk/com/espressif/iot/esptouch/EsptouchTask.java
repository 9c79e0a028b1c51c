/*
 * Stand-in for esptouch (not served): the device is not rebuilt and no radio is used. A device
 * "answers" only when the system property esptouch.device.mac names its MAC (e.g. 18fe349aa3c4,
 * as the bind endpoint takes it): executeForResults then returns that one device as a success
 * and tells the listener. With none named it returns one failed result (no device found), as
 * the real task does when no device answers; after interrupt() one cancelled result.
 */
package com.espressif.iot.esptouch;

import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    public static final String DEVICE_MAC_PROPERTY = "esptouch.device.mac";

    private final byte[] apSsid;
    private volatile boolean interrupted;
    private IEsptouchListener listener;

    /** aes: encryption settings; the app passes null (no encryption). */
    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Object aes, Context context) {
        this.apSsid = apSsid;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        if (interrupted) {
            return Collections.<IEsptouchResult>singletonList(new Result(false, true, null));
        }
        String mac = System.getProperty(DEVICE_MAC_PROPERTY);
        if (mac == null || mac.trim().isEmpty()) {
            Log.i("EsptouchTask", "no device found");
            return Collections.<IEsptouchResult>singletonList(new Result(false, false, null));
        }
        Result result = new Result(true, false, mac.trim());
        Log.i("EsptouchTask", "device " + result.bssid + " joined " + (apSsid == null ? "" : new String(apSsid, Charset.forName("UTF-8"))));
        if (listener != null) {
            listener.onEsptouchResultAdded(result);
        }
        return Collections.<IEsptouchResult>singletonList(result);
    }

    @Override
    public void interrupt() {
        interrupted = true;
    }

    private static class Result implements IEsptouchResult {
        final boolean suc;
        final boolean cancelled;
        final String bssid;

        Result(boolean suc, boolean cancelled, String bssid) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
