/*
 * Tests the push-message path. Messages the stub server records for an account are fed in through
 * MyMessageReceiver, or replayed by firing the missed-message alarm. The tests then check local
 * and app-wide broadcasts, notifications, started services and activities, and stored state.
 * runService is overridden so that only MsgManageService and MsgCompensateServeice actually run.
 * The simple name of each started service goes into ran, and the intents of the other services are
 * kept in started for inspection. Other phones are accounts added on the server that act with
 * their own tokens. appToken() is the app's own session, and storeDevices copies the server's
 * bound-device list into DataManager as login would.
 */
package com.selvolor.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.activity.CaptureActivity;
import com.selvolor.AppTest;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.activity.PopupPushActivity;
import com.selvolor.entity.Device;
import com.selvolor.entity.IWatchColumn;
import com.selvolor.net.DataManager;
import com.selvolor.register.LoginActivity;
import com.selvolor.settings.ConfirmBindService;
import com.selvolor.settings.MemberChangeService;
import com.selvolor.stubs.server.WatchServer;
import com.selvolor.tools.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushJobsTest extends AppTest {
    /**
     * The device the app binds in most tests, and its uid on the server; the two are used
     * together.
     */
    private static final String MAC = "18fe349aa3c4";
    private static final long DEV = 5001;
    /**
     * The simple name of each service the app started, in order, filled by runService. Tests clear
     * it before the step they check.
     */
    private final List<String> ran = new ArrayList<>();
    /**
     * Intents for services other than the two push services, kept unrun so tests can read their
     * extras.
     */
    private final List<Intent> started = new ArrayList<>();

    /** Another phone (or the app's own session) calling the server; the reply must succeed (0) or be a bind request sent (2). */
    private static JSONObject call(String token, String path, Object... kv) {
        JSONObject reply = api(token, path, kv);
        // Any even resultCode passes, so 0 and 2 both pass. The message of a failing reply becomes
        // the assertion text.
        assertTrue(reply.getString("message"), reply.getIntValue("resultCode") % 2 == 0);
        return reply;
    }

    /** The app's account binds the device as its admin. */
    private void bindAsAdmin(long deviceUid, String mac) {
        // The app's account binds first, so it is the admin. Its relation is set before the device
        // list is stored.
        call(appToken(), "/api/bind/bindDev", "mac", mac);
        call(appToken(), "/api/bind/setBabyInfo", "deviceUid", deviceUid, "relation", "爸爸");
        storeDevices();
    }

    /** The app's device list as the login stores it. */
    private void storeDevices() {
        // bindDevList comes back as a JSON string and is parsed into Device objects.
        String list = call(appToken(), "/api/bind/getBindDev").getJSONObject("data").getString("bindDevList");
        DataManager.instance().setDevices(JSON.parseArray(list, Device.class));
    }

    /** Another phone's account that is a member of the app's device (the app's admin agreed). */
    private String member(String phone, long deviceUid, String mac) {
        long uid = WatchServer.addAccount(phone, "abc123");
        String t = token(phone);
        call(t, "/api/bind/bindDev", "mac", mac);
        // The app's own token confirms the other account's request, acting as admin.
        call(appToken(), "/api/bind/confirmBindDev", "deviceUid", deviceUid, "customUid", uid);
        return t;
    }

    /** The missed-message alarm goes off (MsgCompensateReceiver → fetch → replay). */
    private void alarm() throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent is sent directly. Idling runs the receiver, and
        // runStartedServices then runs the fetch service that the receiver started.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** Class name of the next activity the app started, or null. */
    private String nextActivity() {
        // The looper idles first, so starts posted to the main looper are recorded. The class name
        // is relative to the package, for example ".chat.ChatActivity".
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    private void clearActivities() {
        while (nextActivity() != null) ;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String title(int id) {
        Notification n = shadowOf(notifications()).getNotification(id);
        // Every notification checked must be on channel "1".
        assertEquals("1", n.getChannelId());
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private void tap(PendingIntent content) throws Exception {
        content.send();
        // Idling lets the intent's target run before the test reads the started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PendingIntent content(int id) {
        return shadowOf(notifications()).getNotification(id).contentIntent;
    }

    private long current() {
        return DataManager.instance().getCurrentDevice().getDeviceUid();
    }

    /** Of the services the app started, the push services run; each is named in ran, the others are kept in started. */
    @Override
    protected void runService(Intent i) {
        String cls = i.getComponent().getClassName();
        // For example, com.selvolor.push.MsgManageService is recorded as MsgManageService.
        ran.add(cls.substring(cls.lastIndexOf('.') + 1));
        // Only the two push services run. Others, such as ConfirmBindService or
        // MemberChangeService, stay in started.
        if (cls.equals(MsgManageService.class.getName()) || cls.equals(MsgCompensateServeice.class.getName())) super.runService(i);
        else started.add(i);
    }

    /** A message arrives through the push SDK's receiver. */
    private void deliver(JSONObject data) {
        // The data is wrapped with code 200 inside a content JSON string. The intent names the
        // receiver class, so no filter is needed.
        app.sendBroadcast(new Intent(app, MyMessageReceiver.class)
                .putExtra("content", new JSONObject().fluentPut("code", 200).fluentPut("data", data).toJSONString()));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver starts services, and they run here.
        runStartedServices();
    }

    /** Extras (as text) of the local (or, global, app-wide) broadcasts with this action. */
    private List<String> received(boolean global, String action, String... extras) {
        List<String> got = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder s = new StringBuilder();
                // Each broadcast adds one entry: the values of the named extras joined by commas,
                // such as "5002" for deviceUid alone. With no names given, the entry is an empty
                // string.
                for (String e : extras) s.append(s.length() > 0 ? "," : "").append(intent.getExtras().get(e));
                got.add(s.toString());
            }
        };
        // The receiver stays registered for the rest of the test and the returned list keeps
        // filling, so tests register before the messages they expect arrive.
        if (global) app.registerReceiver(r, new IntentFilter(action));
        else LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter(action));
        return got;
    }

    private List<String> local(String action, String... extras) {
        return received(false, action, extras);
    }

    @Test
    public void messageHandledOnceAndSkippedIndexFetchesMissedInOrder() throws Exception {
        // login returns the account uid that the server pushes to.
        long uid = login("13800000001");
        bindAsAdmin(DEV, MAC);
        runStartedServices();   // Home's fetch: the account's push state starts at 0
        assertEquals(uid, SPUtils.getInstance().getPushMsgUid(app));
        List<String> states = local("device_state", "deviceState");
        // Three state changes on the server become three pushes for the account: offline, online,
        // offline, indexed 1 to 3.
        WatchServer.deviceOnline(MAC, false);
        WatchServer.deviceOnline(MAC, true);
        WatchServer.deviceOnline(MAC, false);
        List<JSONObject> p = WatchServer.pushed(uid);

        deliver(p.get(0));
        deliver(p.get(0));
        // The repeated first message is dropped, so only one state broadcast is sent.
        assertEquals(1, states.size());
        ran.clear();
        deliver(p.get(2));   // 2 skipped: fetched, then 3 comes again and is dropped
        // The jump from index 1 to 3 starts a fetch. Message 3 is handled first, then the fetch
        // runs, and then the replayed messages 2 and 3 each go to MsgManageService.
        assertEquals("[MsgManageService, MsgCompensateServeice, MsgManageService, MsgManageService]", ran.toString());
        // The states come in handling order: 0 from message 1, 0 from message 3, and 1 from the
        // replayed message 2. The replayed message 3 gives none.
        assertEquals("[{\"status\":0}, {\"status\":0}, {\"status\":1}]", states.toString());
        // The stored index is the highest one handled, 3, not the last one replayed.
        assertEquals(3, SPUtils.getInstance().getPushMsgIndex(app));

        // the fetch set the next one's alarm: it starts the fetch again through MsgCompensateReceiver
        ran.clear();
        alarm();
        assertEquals("[MsgCompensateServeice]", ran.toString());
    }

    @Test
    public void bindRequestToAdminAndAnswersToRequester() throws Exception {
        long uid = login("13800000001");
        bindAsAdmin(DEV, MAC);
        runStartedServices();
        // 2000: another phone asks to bind the app's device: the confirmation starts
        long asker = WatchServer.addAccount("13800000002", "abc123");
        String b = token("13800000002");
        call(b, "/api/bind/bindDev", "mac", MAC);
        // The bind request is the first push to the app's account.
        JSONObject request = WatchServer.pushed(uid).get(0);
        deliver(request);
        // The last started intent is the confirmation, left unrun, and its extras carry the asker,
        // the device and the message id.
        Intent confirm = started.get(started.size() - 1);
        assertEquals(ConfirmBindService.class.getName(), confirm.getComponent().getClassName());
        assertEquals(asker, confirm.getLongExtra("customUid", 0));
        assertEquals(DEV, confirm.getLongExtra("deviceUid", 0));
        assertEquals(request.getLongValue("msg_id"), confirm.getLongExtra("timeStamp", 0));

        // 2001/2010: the app asks for another device; its admin refuses, then agrees; 2020: a member leaves
        WatchServer.addAccount("13800000003", "abc123");
        String c = token("13800000003");
        // Account c binds the second device first, so it is that device's admin and can refuse or
        // confirm the app.
        call(c, "/api/bind/bindDev", "mac", "18fe349aa3c5");
        call(appToken(), "/api/bind/bindDev", "mac", "18fe349aa3c5");
        call(c, "/api/bind/refuseBindDev", "deviceUid", 5002, "customUid", uid);
        call(appToken(), "/api/bind/bindDev", "mac", "18fe349aa3c5");
        call(c, "/api/bind/confirmBindDev", "deviceUid", 5002, "customUid", uid);
        // The app, still admin of DEV, lets the asker in. The asker then leaves, which produces a
        // member change.
        call(appToken(), "/api/bind/confirmBindDev", "deviceUid", DEV, "customUid", asker);
        call(b, "/api/bind/unBindDev", "deviceUid", DEV);
        // The receivers are registered after the server calls but before the replay that delivers
        // their broadcasts.
        List<String> refused = received(true, "bind_refuse_action", "deviceUid");
        List<String> agreed = received(true, "bind_agress_action", "deviceUid", "qrCode");
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, CaptureActivity.class);   // the scanner is on screen
        // The scanner is reported as the top task while the replay runs.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // Cleared so that started.get(0) below comes from the replay.
        started.clear();
        alarm();   // replayed: answered on the scanner and notified
        assertEquals("[5002]", refused.toString());
        assertEquals("[5002,selvolor://bind?sn=SL2019A00002&mac=18fe349aa3c5]", agreed.toString());
        assertEquals(MemberChangeService.class.getName(), started.get(0).getComponent().getClassName());
        // Notification ids 2 to 4 follow the order of the replayed messages.
        assertEquals(app.getString(R.string.msg_bind), title(2));
        assertEquals(app.getString(R.string.msg_agree_add), title(3));
        assertEquals(app.getString(R.string.msg_member_change), title(4));
    }

    @Test
    public void chatMessageStoredNotifiedAndTapsOpenItsChat() throws Exception {
        long uid = login("13800000001");
        bindAsAdmin(5002, "18fe349aa3c5");
        bindAsAdmin(DEV, MAC);
        runStartedServices();
        String b = member("13800000002", DEV, MAC);
        // A text message carries the Base64 of its UTF-8 text under type 4.
        JSONObject text = new JSONObject().fluentPut("type", 4).fluentPut("value", Base64.getEncoder().encodeToString("晚上好".getBytes(StandardCharsets.UTF_8)));
        call(b, "/app/api/message/send", "deviceUid", DEV, "suid_t", 1, "pl", Collections.singletonList(new JSONObject().fluentPut("102", text)));
        call(b, "/api/bind/unBindDev", "deviceUid", DEV);
        alarm();   // replays 2000, 102 (notified as 2), 2020 (notified as 3)
        try (Cursor row = app.getContentResolver().query(IWatchColumn.URI_CHAT_GROUP, null, "cl_msg_body=? and cl_jid=?", new String[]{"晚上好", "" + DEV}, null)) {
            // The stored row holds the decoded text, with the device uid as jid.
            assertEquals(1, row.getCount());
        }
        assertEquals(app.getString(R.string.msg_chat), title(2));
        clearActivities();
        // Another device is made current first, so the switch to DEV caused by the tap can be
        // seen.
        DataManager.instance().setCurrentDevice(DataManager.instance().getDeviceByUid(5002));
        PendingIntent chat = content(2), members = content(3);
        tap(members);
        // Tapping the member-change notification starts no activity.
        assertEquals(null, nextActivity());
        tap(chat);
        assertEquals(".chat.ChatActivity", nextActivity());
        assertEquals(DEV, current());
        // Tapping the chat notification makes DEV current and clears every notification.
        assertEquals(0, shadowOf(notifications()).size());

        // a tapped push-SDK notification, and one from a vendor channel (PopupPushActivity)
        String ext = "{\"data\":{\"deviceUid\":5001,\"pl\":[{\"102\":{}}]}}";
        DataManager.instance().setCurrentDevice(DataManager.instance().getDeviceByUid(5002));
        // An opened push-SDK notification carries ext with the deviceUid and a 102 entry.
        app.sendBroadcast(new Intent(app, MyMessageReceiver.class).putExtra("push_type", "opened").putExtra("ext", ext));
        assertEquals(".chat.ChatActivity", nextActivity());
        assertEquals(DEV, current());
        app.sendBroadcast(new Intent(app, MyMessageReceiver.class).putExtra("push_type", "opened"));   // one with no extras
        // Without ext, nothing is started.
        assertEquals(null, nextActivity());
        DataManager.instance().setCurrentDevice(DataManager.instance().getDeviceByUid(5002));
        Robolectric.buildActivity(PopupPushActivity.class, new Intent().putExtra("ext", ext)).create();
        // The popup activity with the same ext starts the splash screen, switches to DEV and marks
        // the launch as coming from a chat notification.
        assertEquals(".register.SplashActivity", nextActivity());
        assertEquals(DEV, current());
        assertTrue(MyApplication.getInstance().isFromChatNotification());
    }

    @Test
    public void familyHabitPlayAndStateMessagesReachTheirScreens() throws Exception {
        long uid = login("13800000001");
        bindAsAdmin(DEV, MAC);
        runStartedServices();
        String b = member("13800000002", DEV, MAC);
        // One local receiver per screen broadcast. contacts and habits record no extras, only a
        // count.
        List<String> contacts = local("action.add.member"), habits = local("habit_update"), deleted = local("habit_delete", "habitUid", "relation"),
                play = local("play_status_change", "status"), watch = local("update_watch_state_action", "update_watch_state_key");
        call(b, "/api/bind/setBabyInfo", "deviceUid", DEV, "relation", "妈妈");
        long habit = call(b, "/api/habit/add", "deviceUid", DEV, "title", "午睡", "hour", 13, "minute", 0, "daysofweek", 31, "albumUid", 101,
                "songList", Collections.singletonList(10101)).getJSONObject("data").getLongValue("habitUid");
        call(b, "/api/habit/delete", "habitUid", habit);
        call(b, "/api/album/songPlayCommand", "deviceUid", DEV, "command", "addVolume");
        call(b, "/api/bind/unBindDev", "deviceUid", DEV);
        // Every pushed message is delivered in the order the server recorded it.
        for (JSONObject m : WatchServer.pushed(uid)) deliver(m);
        assertEquals(1, contacts.size());
        assertEquals(1, habits.size());
        // The delete broadcast carries the habit uid and the relation the member set above.
        assertEquals("[" + habit + ",妈妈]", deleted.toString());
        // The volume command reaches the play screen as the device's new volume, 6.
        assertEquals("[{\"volume\":6}]", play.toString());
        // The member leaving starts MemberChangeService, which stays in started.
        assertEquals(MemberChangeService.class.getName(), started.get(started.size() - 1).getComponent().getClassName());

        // 1003 (the server sends none): handled, each one; a message whose index names other accounts only is not for this one
        for (int online = 0; online < 2; online++)
            deliver(JSON.parseObject("{\"deviceUid\":5001,\"msg_id\":7,\"pl\":[{\"1003\":{\"online\":" + online + "}}]}"));
        // Its index names only account 1, not this account, so it is dropped.
        deliver(JSON.parseObject("{\"index\":[{\"accountUid\":1,\"pushIndex\":7}],\"deviceUid\":5001,\"msg_id\":8,\"pl\":[{\"1003\":{\"online\":2}}]}"));
        // Both messages without an index were handled even though they share msg_id 7, and the
        // third gave nothing.
        assertEquals("[{\"online\":0}, {\"online\":1}]", watch.toString());
        // The other account's index leaves the stored push uid unchanged.
        assertEquals(uid, SPUtils.getInstance().getPushMsgUid(app));
        // a message for another device than the current one is not passed on
        deliver(JSON.parseObject("{\"deviceUid\":5003,\"pl\":[{\"2040\":{}}]}"));
        // The habit list still has its single entry, so the message for device 5003 was not passed
        // on.
        assertEquals(1, habits.size());
    }

    @Test
    public void removedByAdminGoesHomeThenToLoginWhenNoDeviceIsLeft() throws Exception {
        long uid = login("13800000001");
        WatchServer.addAccount("13800000002", "abc123");
        String a = token("13800000002");
        for (String mac : new String[]{MAC, "18fe349aa3c5"}) {
            call(a, "/api/bind/bindDev", "mac", mac);
            // Account a binds each device first and is its admin. The app then asks for each one.
            call(appToken(), "/api/bind/bindDev", "mac", mac);
        }
        call(a, "/api/bind/confirmBindDev", "deviceUid", DEV, "customUid", uid);
        call(a, "/api/bind/confirmBindDev", "deviceUid", 5002, "customUid", uid);
        storeDevices();
        // DEV is made current, so the removal below hits the device on screen.
        DataManager.instance().setCurrentDevice(DataManager.instance().getDeviceByUid(DEV));
        runStartedServices();
        List<String> cleared = received(true, "clear_activity_action");
        // a removes the app from DEV and then leaves 5002 as its admin.
        call(a, "/api/bind/delContact", "deviceUid", DEV, "customUid", uid, "level", 0);
        call(a, "/api/bind/unBindDev", "deviceUid", 5002);   // the admin leaves: disbanded
        List<JSONObject> p = WatchServer.pushed(uid);
        deliver(p.get(0));
        deliver(p.get(1));
        // Activities from the first two pushes are dropped, so the next checks see only the
        // removal's effects.
        clearActivities();
        deliver(p.get(2));
        assertEquals(app.getString(R.string.delete_by_admin, "小P"), lastToast());
        assertEquals(".activity.HomeActivity", nextActivity());
        // Removed from the current device, the app goes Home with the remaining device, 5002,
        // current.
        assertEquals(5002, current());
        deliver(p.get(3));
        assertEquals(app.getString(R.string.unbind_by_admin, "小P"), lastToast());
        assertEquals(".register.LoginActivity", nextActivity());
        assertEquals(1, cleared.size());
        assertEquals(0, DataManager.instance().getDevices().size());
        assertFalse(DataManager.instance().getUserInfo().isLogin());
        // With no device left, the app clears its screens once, goes to login, empties the device
        // list, logs out and unbinds the push account.
        assertEquals(null, pushAccount());
    }

    private String pushAccount() {
        // Idling applies posted account changes before the stored account is read; null means none
        // is bound.
        shadowOf(Looper.getMainLooper()).idle();
        return app.getSharedPreferences("aliyun_push_standin", Context.MODE_PRIVATE).getString("account", null);
    }

    @Test
    public void pushAccountBoundAtLoginUnboundWhenLoggedInElsewhere() throws Exception {
        long uid = login("13800000001");
        // At login the push account is set to the uid as a string.
        assertEquals(String.valueOf(uid), pushAccount());
        runStartedServices();
        clearActivities();
        // Logging in again for the same phone makes the server push a notice to the app's session.
        token("13800000001");
        deliver(WatchServer.pushed(uid).get(0));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The notice starts LoginActivity with the token_invalid action and the other-device
        // message.
        assertEquals("token_invalid", login.getAction());
        assertEquals(app.getString(R.string.login_in_other_device), login.getStringExtra("login_notice_message"));
        assertEquals(null, pushAccount());
    }
}
