/*
 * Checks where SplashActivity sends the user. Without a session it goes to login. With a session
 * it goes to HomeActivity, or to ChatActivity when the app was opened from a chat notification.
 * The second test first binds a device through OkHttpManager, so the home intent's owner and
 * deviceUid extras can be checked against it.
 */
package com.selvolor.register;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.AppTest;
import com.selvolor.MyApplication;
import com.selvolor.activity.HomeActivity;
import com.selvolor.chat.ChatActivity;
import com.selvolor.entity.Constants;
import com.selvolor.entity.Result;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

    @Test
    public void launcherWithoutLoginEndsOnLogin() throws Exception {
        start(SplashActivity.class);
        next(LoginActivity.class);
    }

    @Test
    public void loggedInOpensHomeWithUnfinishedDeviceOrChatFromNotification() throws Exception {
        login("13800000002");
        Result[] bound = new Result[1];   // a device bound as the app binds it: its baby info is still to set
        OkHttpManager.instance().postAsync(Constants.BIND_DEV_URL, new JSONObject().fluentPut("mac", "18fe349aa3c4"), r -> bound[0] = r);
        waitFor(() -> bound[0] != null);
        long deviceUid = bound[0].getData().getLongValue("deviceUid");

        // Devices are cleared so the loop below sees the splash's own fetch fill them in, giving
        // up after 15 seconds.
        DataManager.instance().setDevices(null);
        start(SplashActivity.class);
        long end = System.currentTimeMillis() + 15000;   // the fetch answers before the splash ends (2.5 s)
        while (DataManager.instance().getDevices().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        Intent home = next(HomeActivity.class).getIntent();
        // An owner extra of 1 and the bound deviceUid mark the device that still needs its baby
        // info set.
        assertEquals(1, home.getIntExtra("owner", -1));
        assertEquals(deviceUid, home.getLongExtra("deviceUid", -1));

        shadowOf(app).clearNextStartedActivities();
        // With this flag set, the splash must open ChatActivity with fromNotification true and
        // reset the flag once it has used it.
        MyApplication.getInstance().setFromChatNotification(true);
        start(SplashActivity.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("fromNotification", false));
        assertFalse(MyApplication.getInstance().isFromChatNotification());
    }
}
