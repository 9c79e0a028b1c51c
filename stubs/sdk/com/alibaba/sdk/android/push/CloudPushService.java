// Stand-in for the Alibaba cloud push SDK (not served): no push server here. PushServiceFactory
// gives the one instance; it keeps its device id, account and aliases on this phone.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void bindAccount(String account, CommonCallback callback);

    void addAlias(String alias, CommonCallback callback);

    void unbindAccount(CommonCallback callback);
}
