/*
 * Part of the host (Robolectric stands for Android here): Robolectric's android.net.InetAddresses
 * takes a host name such as "localhost" for a numeric address, which Android does not. The OSS SDK
 * asks it to tell an IP endpoint from a domain, so the host answers as Android does.
 */
package com.selvolor.host;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.Inet6Address;
import java.net.InetAddress;

@Implements(InetAddresses.class)
public class ShadowInetAddresses {

    /** True only for a literal IPv4 or IPv6 address, never for a host name. */
    @Implementation
    protected static boolean isNumericAddress(String address) {
        if (!address.contains(":")) return address.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        try {
            return InetAddress.getByName(address) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }
}
