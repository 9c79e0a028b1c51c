package com.selvolor.settings;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.AppTest;
import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.push.MsgCompensateServeice;
import com.selvolor.register.LoginActivity;
import com.selvolor.stubs.server.WatchServer;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the home and device jobs: the app's login ending on Home, another phone talking to the server, the app's services run as the host would. */
public abstract class DeviceTestBase extends AppTest {
    protected static final String MAC_ONLINE = "18fe349aa3c4", MAC_OFFLINE = "18fe349aa3c6";

    /** Logs in through the login screen (account made on the server) and returns the Home it opens. */
    protected HomeActivity home(String phone) throws InterruptedException {
        WatchServer.addAccount(phone, "abc123");
        return loginHome(phone);
    }

    /** An account bound beforehand (from the server side, relation set) to these devices, then logged in on this phone. */
    protected HomeActivity homeWithDevices(String phone, String... macs) throws Exception {
        String token = otherPhone(phone);
        for (String mac : macs) {
            long dev = api(token, "/api/bind/bindDev", "mac", mac).getJSONObject("data").getLongValue("deviceUid");
            api(token, "/api/bind/setBabyInfo", "deviceUid", dev, "relation", "爸爸");
        }
        return loginHome(phone);
    }

    protected HomeActivity loginHome(String phone) throws InterruptedException {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etId)).setText(phone);
        ((EditText) login.findViewById(R.id.etPwd)).setText("abc123");
        login.findViewById(R.id.btnLogin).performClick();
        return next(HomeActivity.class);
    }

    /** A tap on a screen with ClickActivity's 500 ms guard against double taps. */
    protected static void tap(android.view.View v) throws InterruptedException {
        com.selvolor.host.AppStart.settle(600);
        v.performClick();
    }

    /** The child screen's result reaches the screen that started it for a result. */
    protected static void answer(android.app.Activity parent, android.app.Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Another phone: an account logged in straight on the server; returns its token. */
    protected long otherUid;

    protected String otherPhone(String phone) throws Exception {
        otherUid = WatchServer.addAccount(phone, "abc123");
        return api(null, "/api/auth/login", "mobile", phone, "password", "abc123", "uuid", "other-" + phone).getString("access_token");
    }

    /** One server call from the other phone. */
    protected static JSONObject api(String token, String path, Object... kv) {
        try {
            return call(token, path, kv);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject call(String token, String path, Object... kv) throws java.io.IOException {
        JSONObject body = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WatchServer.get().port() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JSON.parseObject(s.next());
        }
    }

    /** The account's pushes reach the app: the app's offline fetch runs and hands each to MsgManageService. */
    protected void deliverPushes() throws Exception {
        app.startService(new Intent(app, MsgCompensateServeice.class));
        runServices();
    }

    /** Runs the services the app started (push fetch and handling, bind confirm, member refresh), as the host would. */
    protected void runServices() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> cls = Class.forName(i.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls))
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), i).create().handleIntent();
            else if (cls == MemberChangeService.class)
                Robolectric.buildService(cls.asSubclass(Service.class), i).create().startCommand(0, 1);
        }
    }
}
