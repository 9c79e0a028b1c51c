/*
 * Constant names of the app's custom permissions for push message delivery.
 */
package com.selvolor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selvolor.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.selvolor.permission.MIPUSH_RECEIVE";
    }
}
