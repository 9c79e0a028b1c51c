/*
 * Application singleton that starts analytics and push registration in every process, then, only
 * in the main process, sets up a toast receiver, activity lifecycle tracking and network
 * monitoring. A successful push registration leads to bindPushAccount, which stores the push
 * device id on the stored user and binds both the user id and a persisted alias with the cloud
 * push service. The lifecycle callbacks keep a count of started activities and a flag for whether
 * HomeActivity exists. On resume they either send the user to login when the session is flagged as
 * taken over, or open the pending bind requests as confirmation screens. A regained network starts
 * MsgCompensateServeice, and the alarm helpers schedule or cancel a broadcast to
 * MsgCompensateReceiver using the same request code and action, so that cancel matches set.
 */
package com.selvolor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.BindRequest;
import com.selvolor.entity.UserInfo;
import com.selvolor.net.DataManager;
import com.selvolor.push.MsgCompensateReceiver;
import com.selvolor.push.MsgCompensateServeice;
import com.selvolor.register.LoginActivity;
import com.selvolor.settings.ConfirmBindActivity;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.ToastUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class MyApplication extends Application {
    private static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Assigned in onCreate; getInstance returns null before that point in each process.
     */
    private static MyApplication instance = null;
    /**
     * Used both as the SharedPreferences file name and as the key inside it for the persisted push
     * alias.
     */
    private static final String PUSH_ACCOUNT = "push_account";
    private static final String TAG = "MyApplication";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Number of activities started but not yet stopped; 0 means no activity of the app is started.
     */
    private int appCount = 0;
    /**
     * Only changed through setFromChatNotification and read through isFromChatNotification.
     */
    private boolean fromChatNotification = false;
    /**
     * True between HomeActivity's create and destroy callbacks; it gates checkBindRequest so
     * confirmation screens open only once the home screen exists.
     */
    private boolean mainActivityCreate = false;
    /**
     * Registered only in the main process, so in other processes appCount and mainActivityCreate
     * keep their default values.
     */
    private ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (activity instanceof HomeActivity) {
                MyApplication.this.mainActivityCreate = true;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Runs before the matching onActivityResumed, so a resume that sees a count of 1 means
            // this is the only started activity.
            MyApplication.this.appCount = MyApplication.this.appCount + 1;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Coming back to the foreground: stop here if the session was taken over elsewhere
            if (MyApplication.this.appCount == 1 && MyApplication.this.checkLoginInOtherDevice(activity)) {
                return;
            }
            // Until HomeActivity has been created, pending bind requests are left in DataManager's
            // list for a later resume.
            if (MyApplication.this.mainActivityCreate) {
                MyApplication.this.checkBindRequest();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Paired with onActivityStarted; stopping the last started activity brings the count
            // back to 0.
            MyApplication.this.appCount = MyApplication.this.appCount - 1;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity instanceof HomeActivity) {
                MyApplication.this.mainActivityCreate = false;
            }
        }
    };
    /**
     * Listens on the local broadcast bus for the show_toast action and shows its toast_content
     * extra as a long toast.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(MyApplication.TAG, "action：" + action);
            if ("show_toast".equals(action)) {
                String toastContent = intent.getStringExtra("toast_content");
                ToastUtils.showLongToast(toastContent);
            }
        }
    };
    /**
     * Last known connectivity state for the receiver used below API 24; it lets repeated connected
     * broadcasts start the compensate service only once per reconnection.
     */
    private boolean netWorkIsOk = false;
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(MyApplication.TAG, "action：" + action);
            if (MyApplication.ANDROID_NET_CHANGE_ACTION.equals(action)) {
                if (!CommonUtil.isNetworkAvailable(context)) {
                    Log.i(MyApplication.TAG, "网络断开连接_Receiver");
                    MyApplication.this.netWorkIsOk = false;
                } else if (!MyApplication.this.netWorkIsOk) {
                    MyApplication.this.netWorkIsOk = true;
                    Log.i(MyApplication.TAG, "网络已连接_Receiver");
                    MyApplication.getInstance().startService(new Intent(MyApplication.getInstance(), MsgCompensateServeice.class));
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Analytics is set up before the process check, so it runs in every process of the app.
        MiStatInterface.initialize(this, getString(R.string.xiaomi_app_id), getString(R.string.xiaomi_app_key), "onego");
        MiStatInterface.enableLog();
        MiStatInterface.enableExceptionCatcher(true);
        MiStatInterface.setUploadPolicy(3, 1L);
        // Set before the network receiver and callback are registered, because both start the
        // service through getInstance().
        instance = this;
        // Push registration also runs ahead of the main-process check, in every process.
        initCloudChannel(this);
        createNotificationChannel();
        // Only the main process sets up UI-related receivers and callbacks
        if ("com.selvolor".equals(getCurrentProcessName())) {
            WbSdk.install(this, new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.vendor.example", ""));
            this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("show_toast");
            this.localBroadcastManager.registerReceiver(this.mReceiver, intentFilter);
            registerActivityLifecycleCallbacks(this.activityLifecycleCallbacks);
            // From API 24 connectivity is watched through a ConnectivityManager callback; older
            // versions use the broadcast receiver with its netWorkIsOk check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                checkNetState();
            } else {
                IntentFilter netFilter = new IntentFilter();
                netFilter.addAction(ANDROID_NET_CHANGE_ACTION);
                registerReceiver(this.mNetReceiver, netFilter);
            }
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; below that nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            // Channel id "1" must match the id used when posting notifications.
            NotificationChannel channel = new NotificationChannel("1", "watch", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("watch");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Registers with the cloud push service and, on success, binds the account; the MiPush and
     * Huawei registrars are then started with the same context and app credentials.
     */
    private void initCloudChannel(Context applicationContext) {
        PushServiceFactory.init(applicationContext);
        // Registration is asynchronous: bindPushAccount runs only from onSuccess, so a failed
        // registration leaves the account unbound and only logs the error code and message.
        PushServiceFactory.getCloudPushService().register(this, new CommonCallback() {
            @Override
            public void onSuccess(String str) {
                Log.i(MyApplication.TAG, "init cloudchannel success");
                MyApplication.this.bindPushAccount();
            }

            @Override
            public void onFailed(String str, String str2) {
                Log.e(MyApplication.TAG, "init cloudchannel failed -- errorcode:" + str + " -- errorMessage:" + str2);
            }
        });
        MiPushRegister.register(applicationContext, getString(R.string.xiaomi_app_id), getString(R.string.xiaomi_app_key));
        HuaWeiRegister.register(applicationContext);
    }

    /**
     * Needs a stored uid. The device id, read once from the push service, is written into the
     * stored UserInfo before the uid is bound as the account and the alias from getPushAccountUUID
     * is added.
     */
    public void bindPushAccount() {
        Long uid = DataManager.instance().getUserInfo().getUid();
        // A null uid ends the call before any push or storage work.
        if (null == uid) {
            return;
        }
        final String accountUid = uid.toString();
        if (TextUtils.isEmpty(accountUid)) {
            return;
        }
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        String deviceId = pushService.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(TAG, "init cloudchannel pushId = null!");
        }
        Log.i(TAG, "init cloudchannel pushId = " + deviceId);
        // UserInfo is fetched again and written back through storeUserInfo so that the device id
        // is persisted with it.
        UserInfo user = DataManager.instance().getUserInfo();
        user.setPushDeviceId(deviceId);
        DataManager.instance().storeUserInfo(user);
        // bindAccount and addAlias are issued back to back without waiting for each other, and
        // both results are only logged.
        pushService.bindAccount(accountUid, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Log.i(MyApplication.TAG, "bind account " + accountUid + " success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.e(MyApplication.TAG, "bind account " + accountUid + " failed.errorCode: " + errorCode + ", errorMsg:" + errorMessage);
            }
        });
        pushService.addAlias(getPushAccountUUID(), new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(MyApplication.TAG, "addAlias " + response + " success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.e(MyApplication.TAG, "addAlias error " + errorCode + " error " + errorMessage);
            }
        });
    }

    /**
     * Detaches the account from the push service; the alias added in bindPushAccount is not
     * touched here, and both outcomes are only logged.
     */
    public void unBindPushAccount() {
        PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(MyApplication.TAG, "unbindAccount onSuccess :" + response);
            }

            @Override
            public void onFailed(String connectionFailed, String errorMessage) {
                Log.i(MyApplication.TAG, "unbindAccount onFailed :" + connectionFailed + ";" + errorMessage);
            }
        });
    }

    /**
     * Returns a stable alias for this install. The first call stores the push device id, or a
     * random UUID when the service reports none, and later calls return the stored value. Example:
     * a first call with device id d1 saves d1, and a later change of device id does not change the
     * returned alias.
     */
    public String getPushAccountUUID() {
        SharedPreferences sharedPreferences = getSharedPreferences(PUSH_ACCOUNT, Context.MODE_PRIVATE);
        String pushAccountId = sharedPreferences.getString(PUSH_ACCOUNT, null);
        // A stored value that is null or empty both lead to a new value being chosen and saved.
        if (TextUtils.isEmpty(pushAccountId)) {
            CloudPushService pushService = PushServiceFactory.getCloudPushService();
            if (pushService.getDeviceId() != null) {
                pushAccountId = pushService.getDeviceId();
            } else {
                pushAccountId = UUID.randomUUID().toString();
            }
            // apply writes to disk asynchronously, but the in-memory preferences already return
            // the new value to the next caller.
            sharedPreferences.edit().putString(PUSH_ACCOUNT, pushAccountId).apply();
        }
        return pushAccountId;
    }

    /**
     * Exposes the started-activity count kept by the lifecycle callbacks.
     */
    public int getAppCount() {
        return this.appCount;
    }

    public boolean isMainActivityCreate() {
        return this.mainActivityCreate;
    }

    /**
     * Finds this process's name by matching its pid against the running app processes. It returns
     * null when no entry matches, which makes onCreate skip the main-process setup.
     */
    private String getCurrentProcessName() {
        String currentProcessName = null;
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService("activity");
        Iterator<ActivityManager.RunningAppProcessInfo> it = manager.getRunningAppProcesses().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ActivityManager.RunningAppProcessInfo process = it.next();
            if (process.pid == pid) {
                currentProcessName = process.processName;
                break;
            }
        }
        Log.i(TAG, "processName :" + currentProcessName);
        return currentProcessName;
    }

    /**
     * When the stored user is flagged as logged in elsewhere, it logs out, opens LoginActivity
     * with the token_invalid action and a notice message, and cancels all notifications. A true
     * result tells onActivityResumed to skip the bind-request check.
     */
    private boolean checkLoginInOtherDevice(Activity activity) {
        boolean loginInOtherDevice = DataManager.instance().getUserInfo().isLoginInOtherDevice();
        Log.i(TAG, "loginInOtherDevice :" + loginInOtherDevice);
        if (loginInOtherDevice) {
            DataManager.instance().logout(false);
            Intent intent = new Intent(getInstance(), LoginActivity.class);
            intent.setAction("token_invalid");
            intent.putExtra("login_notice_message", getString(R.string.login_in_other_device));
            // Started from the resumed activity, so no new-task flag is needed, unlike in
            // checkBindRequest.
            activity.startActivity(intent);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService("notification");
            mNotificationManager.cancelAll();
        }
        return loginInOtherDevice;
    }

    /**
     * Opens one ConfirmBindActivity per pending request, passing that request's fields as extras,
     * then clears the list. Example: two queued requests start two confirmation screens and leave
     * the list empty.
     */
    private void checkBindRequest() {
        List<BindRequest> bindRequestList = DataManager.instance().getBindRequestList();
        for (int i = 0; i < bindRequestList.size(); i++) {
            BindRequest request = bindRequestList.get(i);
            Intent intent = new Intent(this, ConfirmBindActivity.class).putExtra("customName", request.customName).putExtra("customUid", request.customUid).putExtra("deviceName", request.deviceName).putExtra("deviceUid", request.deviceUid).putExtra("timeStamp", request.timeStamp);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Cleared only after the loop, so the indexes stay valid while iterating.
        bindRequestList.clear();
    }

    /**
     * Called only on API 24 and above, because onCreate checks the version first.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void checkNetState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService("connectivity");
        // A default request matches any network, and each onAvailable call starts
        // MsgCompensateServeice.
        cm.requestNetwork(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // A non-null network starts the service and returns; otherwise only a disconnect
                // message is logged.
                if (network != null) {
                    Log.i(MyApplication.TAG, "网络连接");
                    MyApplication.getInstance().startService(new Intent(MyApplication.getInstance(), MsgCompensateServeice.class));
                    return;
                }
                Log.i(MyApplication.TAG, "网络断开连接");
            }
        });
    }

    public boolean isFromChatNotification() {
        return this.fromChatNotification;
    }

    public void setFromChatNotification(boolean fromChatNotification) {
        this.fromChatNotification = fromChatNotification;
    }

    /**
     * Stored in the musicShare preferences file under the url key; getMusicShareUrl falls back to
     * a default address when nothing is stored.
     */
    public void setMusicShareUrl(String url) {
        getSharedPreferences("musicShare", Context.MODE_PRIVATE).edit().putString("url", url).apply();
    }

    public String getMusicShareUrl() {
        return getSharedPreferences("musicShare", Context.MODE_PRIVATE).getString("url", "https://music.vendor.example/");
    }

    /**
     * Schedules a one-shot wake-up broadcast to MsgCompensateReceiver delayTimeSecond seconds from
     * now; because the PendingIntent is the same each time, a new call replaces a pending alarm.
     * Request code 257 and the action must match cancelMsgCompenstateAlarm.
     */
    public void setMsgCompenstateAlarm(int delayTimeSecond) {
        Intent intent = new Intent(this, MsgCompensateReceiver.class);
        intent.setAction("com.onego.push.MSG_COMPENSTATE_ALARM_ACTION");
        PendingIntent sender = PendingIntent.getBroadcast(this, 257, intent, 0);
        Calendar calendar = Calendar.getInstance();
        // The seconds are converted with int multiplication before widening to long. Example: 30
        // adds 30000 ms; the delay stays correct only up to about 2147483 seconds.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + (delayTimeSecond * 1000));
        AlarmManager mAM = (AlarmManager) getSystemService("alarm");
        if (mAM == null) {
            Log.e(TAG, "setMsgCompenstateAlarm, get AlarmManager is null!");
        } else {
            // Wall-clock time, waking the device.
            mAM.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

    /**
     * Rebuilds a PendingIntent equal to the one setMsgCompenstateAlarm uses (same receiver, action
     * and request code), which AlarmManager.cancel needs to find the alarm; if none is set, cancel
     * has no effect.
     */
    public void cancelMsgCompenstateAlarm() {
        PendingIntent sender = PendingIntent.getBroadcast(this, 257, new Intent(this, MsgCompensateReceiver.class).setAction("com.onego.push.MSG_COMPENSTATE_ALARM_ACTION"), 0);
        AlarmManager mAM = (AlarmManager) getSystemService("alarm");
        if (mAM == null) {
            Log.e(TAG, "cancelMsgCompenstateAlarm, get AlarmManager is null!");
        } else {
            mAM.cancel(sender);
        }
    }
}
