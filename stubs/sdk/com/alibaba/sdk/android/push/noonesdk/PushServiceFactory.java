// Stand-in for the Alibaba cloud push SDK (not served): no push server is reached. register makes
// a device id on this phone and keeps it (SharedPreferences "aliyun_push_standin"); bindAccount,
// addAlias and unbindAccount keep what they are given there. Callbacks run on the main thread.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.ams.common.global.AmsGlobalHolder;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Holds a single LocalPushService, which init builds and getCloudPushService returns, and
 * getCloudPushService gives null before init; init replaces it only when handed a different
 * application context. The service ignores register's Context argument and uses the one given to
 * init. bindAccount, addAlias and unbindAccount answer onFailed("-1", ...) until register has
 * stored a device id.
 */
public class PushServiceFactory {
    private static LocalPushService service;

    public static synchronized void init(Context context) {
        AmsGlobalHolder.setContext(context.getApplicationContext());
        if (service == null || service.app != context.getApplicationContext()) {   // a new process (app) gets its own
            service = new LocalPushService(context.getApplicationContext());
        }
    }

    public static synchronized CloudPushService getCloudPushService() {
        return service;
    }

    private static class LocalPushService implements CloudPushService {
        private final SharedPreferences prefs;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Context app;

        LocalPushService(Context context) {
            app = context;
            prefs = context.getSharedPreferences("aliyun_push_standin", Context.MODE_PRIVATE);
        }

        @Override
        public void register(Context context, CommonCallback callback) {
            String id = getDeviceId();
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", id).apply();
            }
            success(callback, id);
        }

        @Override
        public String getDeviceId() {
            return prefs.getString("device_id", null);
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            if (notRegistered(callback)) {
                return;
            }
            prefs.edit().putString("account", account).apply();
            success(callback, account);
        }

        @Override
        public void addAlias(String alias, CommonCallback callback) {
            if (notRegistered(callback)) {
                return;
            }
            Set<String> aliases = new HashSet<>(prefs.getStringSet("aliases", new HashSet<String>()));
            aliases.add(alias);
            prefs.edit().putStringSet("aliases", aliases).apply();
            success(callback, alias);
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            if (notRegistered(callback)) {
                return;
            }
            String account = prefs.getString("account", "");
            prefs.edit().remove("account").apply();
            success(callback, account);
        }

        private boolean notRegistered(final CommonCallback callback) {
            if (getDeviceId() != null) {
                return false;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed("-1", "push service not registered");
                }
            });
            return true;
        }

        private void success(final CommonCallback callback, final String response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(response);
                }
            });
        }
    }
}
