/*
 * Runs the Mine tab's jobs end to end from a logged-in home screen. These are the app settings
 * (account picture, cache clearing, app update and install), the device firmware update, the
 * customer service cards and the help page. Each test opens a row of the Mine list by its
 * position. It then checks the screens and dialogs shown, as well as the server state read through
 * api with the session token. Dialogs are confirmed through the latest dialog's dialog_sure
 * button, and started intents and results are read and fed back through Robolectric's shadows.
 */
package com.selvolor.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.Constants;
import com.selvolor.host.AppStart;
import com.selvolor.net.DataManager;
import com.selvolor.stubs.server.WatchServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppSettingsJobsTest extends DeviceTestBase {

    /** Opens a row of the Mine tab's list. */
    private static ListView mine(HomeActivity home) throws InterruptedException {
        // Rows are later picked by position with getChildAt, which needs the list to be laid out,
        // so the tab click is followed by a settle before the list is returned.
        click(home.findViewById(R.id.ly_mine));
        AppStart.settle(300);
        return home.findViewById(R.id.my_list);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the chosen picture is shown through ImageDecoder
    public void appSettingsChangesPictureClearsCacheAndInstallsUpdate() throws Exception {
        // Mounted storage and the camera and storage permissions are set up so the picture and
        // download paths are not stopped by these checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeActivity home = home("13800000081");
        String token = appToken();
        long uid = DataManager.instance().getUserInfo().getUid();
        // A 2 MiB file in the cache directory makes sure the cache-size row shows a non-zero
        // megabyte value before clearing.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "junk.bin"))) {
            out.write(new byte[2 * 1024 * 1024]);
        }
        ListView list = mine(home);
        // Row 4 of the Mine list opens AppSetActivity; performItemClick takes the row view, its
        // position and its id.
        list.performItemClick(list.getChildAt(4), 4, 4);
        AppSetActivity set = next(AppSetActivity.class);
        View sizeRow = set.findViewById(R.id.clearCacheLayout);
        // The size text must end in M, and the version row's red point must be visible, which
        // needs the server to offer a newer version.
        waitFor(() -> ((TextView) sizeRow.findViewById(R.id.set_item_info)).getText().toString().endsWith("M")
                && set.findViewById(R.id.appVersionLayout).findViewById(R.id.set_item_red_point).getVisibility() == View.VISIBLE);   // 21 on the server
        assertNotEquals("0M", ((TextView) sizeRow.findViewById(R.id.set_item_info)).getText().toString());

        // the account's picture, from the gallery
        set.findViewById(R.id.parentMsgLayout).performClick();
        AppStart.settle(200);
        // The photo menu is the fragment tagged BottomMenuSelectPhoto. Its gallery button starts
        // an ACTION_PICK for a result, which is answered with a file Uri of picture().
        set.getFragmentManager().findFragmentByTag("BottomMenuSelectPhoto").getView().findViewById(R.id.photo_gallery).performClick();
        Intent pick = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(set).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        waitFor(() -> set.getString(R.string.msg_uploaded_succ).equals(lastToast()));
        // The picture path the server stores for the account must contain head_ followed by the
        // account's uid.
        assertTrue(api(token, "/api/auth/getCustomPicture").getJSONObject("data").getString("costomPicture").contains("/head_" + uid));

        // the cache: confirm clearing
        sizeRow.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        waitFor(() -> "0M".equals(((TextView) sizeRow.findViewById(R.id.set_item_info)).getText().toString()));
        assertEquals(set.getString(R.string.msg_app_clear_succ), lastToast());
        // Clearing must empty the cache directory completely, including junk.bin.
        assertEquals(0, app.getCacheDir().listFiles().length);

        // the update: confirm, download with progress, allow unknown sources, hand to the installer
        shadowOf(app).clearNextStartedActivities();
        set.findViewById(R.id.appVersionLayout).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The confirmation text names the server's version 1.00.0021, the 21 awaited above.
        assertTrue(((TextView) ask.findViewById(R.id.dialog_message)).getText().toString().contains("1.00.0021"));
        ask.findViewById(R.id.dialog_sure).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        // The download dialog is captured as it opens. A different latest dialog means the
        // download has ended, its progress stopped at 100% and it was dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() != download);   // the unknown-sources question
        assertEquals("100%", ((TextView) download.findViewById(R.id.tv_progress)).getText().toString());
        assertFalse(download.isShowing());
        // Confirming the unknown-sources question starts ACTION_MANAGE_UNKNOWN_APP_SOURCES for
        // package:com.selvolor for a result. Answering that with RESULT_OK makes the screen hand
        // the package to the installer.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        Intent allow = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        assertEquals("package:com.selvolor", allow.getDataString());
        shadowOf(app).clearNextStartedActivities();
        shadowOf(set).receiveResult(allow, Activity.RESULT_OK, null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed through the app's own content provider with a read grant, not as a
        // file path.
        assertEquals("com.selvolor.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "selvolor_path/Selvolor.apk").exists());   // only in the app's own storage
        // The bytes behind the handed Uri must equal those at the downloadUrl the server gives to
        // appVersion 20.
        try (InputStream handed = app.getContentResolver().openInputStream(install.getData());
             InputStream served = new URL(api(token, "/api/version/appCheck", "appVersion", 20)
                     .getJSONObject("data").getJSONObject("appUpdateInfo").getString("downloadUrl")).openStream()) {
            assertArrayEquals(served.readAllBytes(), handed.readAllBytes());
        }
    }

    @Test
    public void appSettingsTurnedBeforeItsPictureAnswers() throws Exception {
        home("13800000141");
        // A picture is uploaded first so the settings screen has one to fetch.
        byte[] png = java.nio.file.Files.readAllBytes(picture().toPath());
        api(appToken(), "/api/auth/setCustomPicture", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "head.png", RequestBody.create(MediaType.parse("image/png"), png)).build());
        // While this thread holds WatchServer's monitor, the screen is built and recreated, so the
        // first instance is gone before its picture request is answered. There are no assertions:
        // the test fails only if handling that late answer throws.
        synchronized (WatchServer.get()) {   // the server answers once the phone is turned
            Robolectric.buildActivity(AppSetActivity.class).setup().recreate();   // the first screen is destroyed, not finishing
        }
        AppStart.settle(1500);   // the first screen's picture fetch answers
    }

    @Test
    public void deviceFirmwareRedDotDialogAndPushUpdate() throws Exception {
        HomeActivity home = homeWithDevices("13800000091", "爸爸", MAC_ONLINE);   // V1.1.0, the latest is V1.2.0
        String token = appToken();
        long dev = DataManager.instance().getCurrentDevice().getDeviceUid();
        ListView list = mine(home);
        // Row 3 is the device firmware row; its red point appears once the version check sees the
        // newer firmware.
        waitFor(() -> list.getChildAt(3).findViewById(R.id.my_item_red_point).getVisibility() == View.VISIBLE);
        list.performItemClick(list.getChildAt(3), 3, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.device_new_version, "V1.2.0"),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // Confirming pushes the update to the device. Afterwards the red point must be gone and
        // the server must report no newer version for this deviceUid.
        dialog.findViewById(R.id.dialog_sure).performClick();
        waitFor(() -> home.getString(R.string.push_device_update_suc).equals(lastToast()));
        AppStart.settle(200);
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.my_item_red_point).getVisibility());
        assertEquals(0, api(token, "/api/version/deviceCheck", "deviceUid", dev)
                .getJSONObject("data").getJSONObject("deviceUpdateInfo").getIntValue("deviceHasNewVersion"));
    }

    @Test
    public void customerServiceCardsAndHelpPage() throws Exception {
        HomeActivity home = home("13800000101");
        ListView list = mine(home);
        // tv_custom belongs to the Mine tab, which mine() has just opened.
        home.findViewById(R.id.tv_custom).performClick();
        CustomerEntryActivity entry = next(CustomerEntryActivity.class);
        assertEquals(entry.getString(R.string.p_group),
                ((TextView) entry.findViewById(R.id.cusGroup).findViewById(R.id.customItemName)).getText().toString());
        entry.findViewById(R.id.cusWx).performClick();
        CustomerActivity wx = next(CustomerActivity.class);
        assertEquals(wx.getString(R.string.wx_subscription), text(wx, R.id.tv_title));
        assertEquals(wx.getString(R.string.onego_wx), text(wx, R.id.cusInfo));
        entry.findViewById(R.id.cusGroup).performClick();
        CustomerActivity group = next(CustomerActivity.class);
        assertEquals(group.getString(R.string.official_group), text(group, R.id.tv_title));
        assertEquals(group.getString(R.string.wx_id), text(group, R.id.cusInfo));
        // Storage permissions are granted first, so the share reaches its WeChat check and gives
        // the not-installed toast.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        group.findViewById(R.id.shareWx).performClick();   // no WeChat on this phone
        assertEquals("请先安装微信", lastToast());

        // help, from the app settings
        list.performItemClick(list.getChildAt(4), 4, 4);
        AppSetActivity set = next(AppSetActivity.class);
        set.findViewById(R.id.userHelpLayout).performClick();
        HelpActivity help = next(HelpActivity.class);
        assertEquals(help.getString(R.string.user_help), text(help, R.id.tv_title));
        // The help page's WebView must load Constants.HELP_URL, read from its shadow's last loaded
        // URL.
        assertEquals(Constants.HELP_URL, shadowOf((WebView) help.findViewById(R.id.webContent)).getLastLoadedUrl());
    }
}
