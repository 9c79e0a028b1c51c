// Stand-in for the Alibaba cloud push SDK (not served): holds the app context that
// PushServiceFactory.init was given.
package com.alibaba.sdk.android.ams.common.global;

import android.content.Context;

public class AmsGlobalHolder {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static String getPackageName() {
        return context == null ? null : context.getPackageName();
    }
}
