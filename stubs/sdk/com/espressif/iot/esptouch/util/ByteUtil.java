// Stand-in for esptouch (not served): text to the bytes sent for SSID and password (UTF-8).
package com.espressif.iot.esptouch.util;

import java.nio.charset.Charset;

public class ByteUtil {
    public static byte[] getBytesByString(String string) {
        return string == null ? new byte[0] : string.getBytes(Charset.forName("UTF-8"));
    }
}
