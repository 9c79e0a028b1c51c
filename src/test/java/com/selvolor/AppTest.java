package com.selvolor;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.activity.HomeActivity;
import com.selvolor.host.AppStart;
import com.selvolor.net.DataManager;
import com.selvolor.player.PlayBinder;
import com.selvolor.player.PlayService;
import com.selvolor.push.MsgManageService;
import com.selvolor.register.LoginActivity;
import com.selvolor.settings.MemberChangeService;
import com.selvolor.stubs.server.WatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the server replacement runs in-process, the app's singletons start fresh each test; helpers the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WatchServer.start(Uri.parse(app.getString(R.string.watch_server_host)).getPort());
        AppStart.bindServices(app);
    }

    @After
    public void stopServer() throws Exception {
        WatchServer.stop();
        // the app process ends with the test: its singletons go with it
        reset("com.selvolor.net.DataManager", "mDataManager", null);
        reset("com.selvolor.provider.MsgDataDBHelper", "singleton", null);
        reset("com.selvolor.chat.AliOssService", "singleton", null);
        reset("com.selvolor.chat.ChatDBStore", "mStore", null);
        reset("com.selvolor.entity.HabitShared", "mShared", null);
        reset("com.selvolor.entity.HabitData", "instance", Class.forName("com.selvolor.entity.HabitData").getDeclaredConstructor());
        // the support library's LocalBroadcastManager would outlive the test's app: it goes with its receivers
        reset("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
    }

    private static void reset(String cls, String field, java.lang.reflect.Constructor<?> make) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        if (make != null) make.setAccessible(true);
        f.set(null, make == null ? null : make.newInstance());
    }

    /** Runs the main looper until the condition holds (the app's network answers arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppStart.settle(100);
        }
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** The next activity the app started, started as the host would; fails unless it is of the given class. */
    protected <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        Activity[] a = new Activity[1];
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        a[0] = AppStart.startNext(app);
        assertEquals(cls, a[0].getClass());
        return cls.cast(a[0]);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** An account on the server, logged in through the login screen; returns its uid. Ends on Home. */
    protected long login(String phone) throws InterruptedException {
        long uid = WatchServer.addAccount(phone, "abc123");
        loginHome(phone);
        return uid;
    }

    /** Logs an account (made on the server) in through the login screen; returns the Home it opens. */
    protected HomeActivity loginHome(String phone) throws InterruptedException {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etId)).setText(phone);
        ((EditText) login.findViewById(R.id.etPwd)).setText("abc123");
        login.findViewById(R.id.btnLogin).performClick();
        return next(HomeActivity.class);
    }

    /** An account with these devices bound on the server first (each one's relation set, unless null), then logged in through the login screen. */
    protected HomeActivity homeWithDevices(String phone, String relation, String... macs) throws InterruptedException {
        WatchServer.addAccount(phone, "abc123");
        String token = token(phone);
        for (String mac : macs) {
            long dev = api(token, "/api/bind/bindDev", "mac", mac).getJSONObject("data").getLongValue("deviceUid");
            if (relation != null) api(token, "/api/bind/setBabyInfo", "deviceUid", dev, "relation", relation);
        }
        return loginHome(phone);
    }

    /** Another phone logs in to the account straight on the server; returns its token. */
    protected static String token(String phone) {
        JSONObject r = api(null, "/api/auth/login", "mobile", phone, "password", "abc123", "uuid", "other-" + phone);
        assertEquals(r.getString("message"), 0, r.getIntValue("resultCode"));
        return r.getString("access_token");
    }

    /** The app's own session token. */
    protected static String appToken() {
        return DataManager.instance().getUserInfo().getAccessToken();
    }

    /** A call to the server replacement from outside the app (another phone, or an old token): a JSON body of keys and values. */
    protected static JSONObject api(String token, String path, Object... kv) {
        JSONObject body = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return api(token, path, body);
    }

    protected static JSONObject api(String token, String path, JSONObject body) {
        return api(token, path, RequestBody.create(MediaType.parse("application/json"), body.toJSONString()));
    }

    protected static JSONObject api(String token, String path, RequestBody body) {
        Request.Builder b = new Request.Builder().url(WatchServer.get().base() + path).post(body);
        if (token != null) b.header("Authorization", "Bearer " + token);
        try (Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return JSON.parseObject(r.body().string());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the services the app started, in order, as the host would; the main looper runs after (their local broadcasts). */
    protected void runStartedServices() {
        for (Intent i; (i = AppStart.nextStartedService(app)) != null; ) runService(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One started service: an IntentService handles the intent on this thread, MemberChangeService gets its start command;
     *  the player and chat services are left to the tests that keep them (they override this). */
    protected void runService(Intent i) {
        Class<?> cls;
        try {
            cls = Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(cls))
            Robolectric.buildIntentService(cls.asSubclass(IntentService.class), i).create().handleIntent();
        else if (cls == MemberChangeService.class)
            Robolectric.buildService(MemberChangeService.class, i).create().startCommand(0, 1);
    }

    /** A push message handed to MsgManageService as the push channel (and MsgCompensateServeice) hands it. */
    protected void deliverPush(JSONObject msg) {
        Intent i = new Intent(app, MsgManageService.class).putExtra("push_msg", msg.toJSONString()).putExtra("from_ali", false);
        Robolectric.buildIntentService(MsgManageService.class, i).create().handleIntent();
    }

    /** The account's latest push message on the server. */
    protected static JSONObject lastPush(long uid) {
        List<JSONObject> all = WatchServer.pushed(uid);
        return all.get(all.size() - 1);
    }

    /** A tap as a user makes it: past ClickActivity's 500 ms guard against double taps. */
    protected static void click(View v) throws InterruptedException {
        AppStart.settle(600);
        v.performClick();
    }

    /** The finished child screen's result reaches the screen that started it for a result. */
    protected static void answer(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The PlayService instance the host bound (the app's commands reach it through startService). */
    protected PlayService playService() throws Exception {
        IBinder[] b = new IBinder[1];
        app.bindService(new Intent(app, PlayService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder s) { b[0] = s; }
            public void onServiceDisconnected(ComponentName n) { }
        }, Context.BIND_AUTO_CREATE);
        waitFor(() -> b[0] != null);
        Field f = PlayBinder.class.getDeclaredField("mServiceCall");
        f.setAccessible(true);
        return (PlayService) f.get(b[0]);
    }

    /** The text of a TextView in a screen or view. */
    protected static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** A list's row as its adapter draws it. */
    protected static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }
}
