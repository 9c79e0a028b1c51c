package com.selvolor.settings;

import android.content.Intent;
import android.graphics.Bitmap;

import com.selvolor.AppTest;
import com.selvolor.activity.HomeActivity;
import com.selvolor.push.MsgCompensateServeice;
import com.selvolor.stubs.server.WatchServer;

import java.io.File;
import java.io.FileOutputStream;

/** Helpers for the home and device jobs: the app's login ending on Home, another phone's account, the app's push fetch. */
public abstract class DeviceTestBase extends AppTest {
    protected static final String MAC_ONLINE = "18fe349aa3c4", MAC_OFFLINE = "18fe349aa3c6";

    /** Logs in through the login screen (account made on the server) and returns the Home it opens. */
    protected HomeActivity home(String phone) throws InterruptedException {
        WatchServer.addAccount(phone, "abc123");
        return loginHome(phone);
    }

    /** Another phone: an account logged in straight on the server; returns its token. */
    protected long otherUid;

    protected String otherPhone(String phone) {
        otherUid = WatchServer.addAccount(phone, "abc123");
        return token(phone);
    }

    /** The account's pushes reach the app: the app's offline fetch runs and hands each to MsgManageService. */
    protected void deliverPushes() throws Exception {
        app.startService(new Intent(app, MsgCompensateServeice.class));
        runStartedServices();
    }

    /** A picture in the phone's gallery. */
    protected File picture() throws Exception {
        File f = new File(app.getFilesDir(), "gallery.png");
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
