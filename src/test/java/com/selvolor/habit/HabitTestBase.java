package com.selvolor.habit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.AppTest;
import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.Habit;
import com.selvolor.entity.HabitData;
import com.selvolor.net.DataManager;
import com.selvolor.player.PlayBinder;
import com.selvolor.player.PlayService;
import com.selvolor.push.MsgManageService;
import com.selvolor.register.LoginActivity;
import com.selvolor.stubs.server.WatchServer;
import com.selvolor.widget.timepicker.HourPicker;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the habit, album and search job tests: accounts bound from outside the app, results handed back, pushes delivered. */
public abstract class HabitTestBase extends AppTest {
    static final String MAC = "18fe349aa3c4";

    /** A call to the server replacement as another client would make it (set-up only). */
    JSONObject api(String path, JSONObject body, String token) throws Exception {
        Request.Builder rb = new Request.Builder().url(app.getString(R.string.watch_server_host) + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toJSONString()));
        if (token != null) rb.header("Authorization", "Bearer " + token);
        return JSON.parseObject(new OkHttpClient().newCall(rb.build()).execute().body().string());
    }

    /** An account logged in from outside the app (another phone): {uid, token}. */
    Object[] outside(String phone) throws Exception {
        long uid = WatchServer.addAccount(phone, "abc123");
        return new Object[]{uid, api("/api/auth/login", new JSONObject().fluentPut("mobile", phone).fluentPut("password", "abc123")
                .fluentPut("uuid", "other-" + phone), null).getString("access_token")};
    }

    /** Binds to the online device: the first binder is its admin; a later one is let in by the admin. Returns the device uid. */
    long bind(Object[] who, Object[] admin) throws Exception {
        long dev = admin == null ? 0 : bind(admin, null);
        JSONObject r = api("/api/bind/bindDev", new JSONObject().fluentPut("mac", MAC), (String) who[1]);
        if (admin == null) return r.getJSONObject("data").getLongValue("deviceUid");
        api("/api/bind/confirmBindDev", new JSONObject().fluentPut("deviceUid", dev).fluentPut("customUid", who[0]), (String) admin[1]);
        return dev;
    }

    /** Logs the (bound) account in through the app's login screen; ends on Home. */
    HomeActivity appLogin(String phone) throws Exception {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etId)).setText(phone);
        ((EditText) login.findViewById(R.id.etPwd)).setText("abc123");
        login.findViewById(R.id.btnLogin).performClick();
        return next(HomeActivity.class);
    }

    /** The app's own session token, for looking at the server's state. */
    static String appToken() {
        return DataManager.instance().getUserInfo().getAccessToken();
    }

    /** The finished child's result handed to the activity that started it, as the host does. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static JSONObject habitBody(long dev, String title, long album, long... songs) {
        JSONArray ids = new JSONArray();
        for (long s : songs) ids.add(s);
        return new JSONObject().fluentPut("deviceUid", dev).fluentPut("title", title).fluentPut("hour", 9).fluentPut("minute", 30)
                .fluentPut("daysofweek", 3).fluentPut("playType", 1).fluentPut("albumUid", album).fluentPut("songList", ids);
    }

    ListView habitTab(HomeActivity home) throws Exception {
        home.findViewById(R.id.ly_habit).performClick();
        ListView[] lv = new ListView[1];
        waitFor(() -> (lv[0] = home.findViewById(R.id.lv_habit)) != null && lv[0].getAdapter().getCount() >= 3);
        return lv[0];
    }

    static View row(ListView lv, int pos) {
        return lv.getAdapter().getView(pos, null, lv);
    }

    /** The account's latest push handed to the app's push service, as the push channel would. */
    void deliverLastPush(long uid) {
        List<JSONObject> all = WatchServer.pushed(uid);
        Intent i = new Intent(app, MsgManageService.class).putExtra("push_msg", all.get(all.size() - 1).toJSONString()).putExtra("from_ali", false);
        Robolectric.buildIntentService(MsgManageService.class, i).create().handleIntent();
    }

    /** A later tap on the same screen (ClickActivity drops taps within 500 ms of the last). */
    static void tapAgain(View v) throws InterruptedException {
        Thread.sleep(510);
        v.performClick();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    JSONArray habits(long dev) {
        try {
            return api("/api/habit/list", new JSONObject().fluentPut("deviceUid", dev), appToken()).getJSONObject("data").getJSONArray("habitList");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running player service (the one the host bound), to hand it the commands the app started. */
    PlayService player() throws Exception {
        IBinder[] b = new IBinder[1];
        app.bindService(new Intent(app, PlayService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                b[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        waitFor(() -> b[0] != null);
        Field f = PlayBinder.class.getDeclaredField("mServiceCall");
        f.setAccessible(true);
        return (PlayService) f.get(b[0]);
    }

    /** Forgets the services the app has started so far. */
    void clearStarted() {
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /** The next command the app sent to the player service, or null. */
    Intent playerCommand() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (PlayService.class.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }
}
