// Stand-in for esptouch (not served): parses a BSSID such as "aa:bb:cc:dd:ee:ff" to its bytes.
package com.espressif.iot.esptouch.util;

public class EspNetUtil {
    public static byte[] parseBssid2bytes(String bssid) {
        if (bssid == null || bssid.isEmpty()) {
            return new byte[0];
        }
        String[] parts = bssid.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
