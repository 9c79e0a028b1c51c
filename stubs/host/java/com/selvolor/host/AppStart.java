/*
 * The app's start on this machine: Robolectric stands for the Android host. It starts the server
 * replacement from stubs/, lets Robolectric create MyApplication, starts the launcher activity that
 * the manifest names, runs the main looper, follows each activity the app starts in turn and saves a
 * screenshot of each screen under target/screens/.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.selvolor.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.selvolor.R;
import com.selvolor.player.PlayService;
import com.selvolor.stubs.server.WatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Starts the server replacement on the port that @string/watch_server_host names. */
    public static void startServers(Application app) throws Exception {
        if (WatchServer.get() == null) WatchServer.start(Uri.parse(app.getString(R.string.watch_server_host)).getPort());
        bindServices(app);
    }

    /** Robolectric connects bindService calls only to binders it is given: the app's bound service. */
    public static void bindServices(Application app) {
        Service service = Robolectric.buildService(PlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class), service.onBind(null));
    }

    /** Runs the main looper and gives the app's worker threads (network) time to answer. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the next activity the app asked for, as the host would. */
    public static Activity startNext(Application app) {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) return null;
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next service start the app asked for, as the host receives it (the intent parcelled), or null. */
    public static Intent nextStartedService(Application app) {
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) return null;
        Parcel p = Parcel.obtain();
        next.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        copy.setExtrasClassLoader(app.getClass().getClassLoader());
        return copy;
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startServers(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        File dir = new File("target/screens");
        for (int n = 1; activity != null && n <= 10; n++) {
            settle(1500);
            screenshot(activity, new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"));
            System.out.println("screen " + n + ": " + activity.getClass().getName());
            activity = startNext(app);
            if (activity == null) { settle(3000); activity = startNext(app); }
        }
    }
}
