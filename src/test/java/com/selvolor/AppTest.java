package com.selvolor;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.widget.EditText;

import com.selvolor.activity.HomeActivity;
import com.selvolor.host.AppStart;
import com.selvolor.register.LoginActivity;
import com.selvolor.stubs.server.WatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the server replacement runs in-process, the app's singletons start fresh each test. */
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
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etId)).setText(phone);
        ((EditText) login.findViewById(R.id.etPwd)).setText("abc123");
        login.findViewById(R.id.btnLogin).performClick();
        next(HomeActivity.class);
        return uid;
    }
}
