// Stand-in for the Alibaba cloud push SDK's Huawei channel (not served): no Huawei push here,
// so registering does nothing.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class HuaWeiRegister {
    public static void register(Context context) {
    }
}
