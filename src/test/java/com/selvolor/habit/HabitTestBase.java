package com.selvolor.habit;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.AppTest;
import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.player.PlayService;
import com.selvolor.stubs.server.WatchServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the habit, album and search job tests: accounts bound from outside the app, results handed back. */
public abstract class HabitTestBase extends AppTest {
    static final String MAC = "18fe349aa3c4";

    /** An account logged in from outside the app (another phone): {uid, token}. */
    Object[] outside(String phone) {
        return new Object[]{WatchServer.addAccount(phone, "abc123"), token(phone)};
    }

    /** Binds to the online device: the first binder is its admin; a later one is let in by the admin. Returns the device uid. */
    long bind(Object[] who, Object[] admin) {
        long dev = admin == null ? 0 : bind(admin, null);
        JSONObject r = api((String) who[1], "/api/bind/bindDev", "mac", MAC);
        if (admin == null) return r.getJSONObject("data").getLongValue("deviceUid");
        api((String) admin[1], "/api/bind/confirmBindDev", "deviceUid", dev, "customUid", who[0]);
        return dev;
    }

    /** The finished child's result handed to the activity that started it, as the host does. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        answer(parent, child);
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

    JSONArray habits(long dev) {
        return api(appToken(), "/api/habit/list", "deviceUid", dev).getJSONObject("data").getJSONArray("habitList");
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
