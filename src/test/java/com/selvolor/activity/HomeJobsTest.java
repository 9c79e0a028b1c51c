/*
 * Robolectric tests that drive HomeActivity through user journeys against the stub WatchServer.
 * They cover the first load of the theme list and banner pager, the one-time guide, tab switching
 * and the double-back exit. They also cover retrying after a failed load, the offline-device
 * banner leading to Wi-Fi re-sending in BindDeviceActivity, a device bound while Home is stopped,
 * and drawing a RoundView. Accounts and devices come from DeviceTestBase helpers, clicks drive the
 * screen, and waitFor lets asynchronous loads settle before each assertion. Tests that stop the
 * server, replace network info or set a system property put them back before they end.
 */
package com.selvolor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.espressif.iot.esptouch.EsptouchTask;
import com.google.zxing.activity.CaptureActivity;
import com.selvolor.R;
import com.selvolor.chat.ChatActivity;
import com.selvolor.fragment.HomeMineFrag;
import com.selvolor.host.AppStart;
import com.selvolor.net.DataManager;
import com.selvolor.settings.BindDeviceActivity;
import com.selvolor.settings.DeviceTestBase;
import com.selvolor.stubs.server.WatchServer;
import com.selvolor.widget.RoundView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeJobsTest extends DeviceTestBase {

    @Test
    public void homeLoadsTabsGuideAndBackTwiceExits() throws Exception {
        // The account behind this phone number has no bound device, as the unbind tip asserted
        // below confirms.
        HomeActivity home = home("13800000001");
        ListView themes = home.findViewById(R.id.lv_theme);
        ViewPager banners = home.findViewById(R.id.vp_banner);
        // Waits for two asynchronous loads: the theme list reaching seven adapter rows, written as
        // 1 + 6, and the banner pager being placed at item 6000.
        waitFor(() -> themes.getAdapter().getCount() == 1 + 6 && banners.getCurrentItem() == 2 * 3000);
        TextView tips = home.findViewById(R.id.tv_unbind);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(home.getString(R.string.no_bind_device_tips), tips.getText().toString());
        // first-run guide, once
        View guide = home.findViewById(R.id.ly_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Dismissing the guide hides it here, and the check at the end shows the dismissal
        // outlives this activity.
        home.findViewById(R.id.tv_over).performClick();
        assertEquals(View.GONE, guide.getVisibility());

        click(home.findViewById(R.id.ly_mine));
        // The settle gives the fragment transaction time to run before the fragment is looked up
        // in ly_home.
        AppStart.settle(200);
        assertTrue(home.getFragmentManager().findFragmentById(R.id.ly_home) instanceof HomeMineFrag);
        // Outside the home tab the unbind tip is hidden, even though there is still no device.
        assertEquals(View.GONE, tips.getVisibility());
        click(home.findViewById(R.id.ly_chat));
        // The chat tab launches a separate activity instead of swapping fragments, and
        // getNextStartedActivity takes that recorded intent off the queue.
        assertEquals(ChatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        home.onBackPressed();
        // The first back press only warns with a toast; the second, straight after, sends a
        // home-category intent and finishes.
        assertEquals(home.getString(R.string.two_back_exit), lastToast());
        home.onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.isFinishing());

        // A fresh HomeActivity after the first has finished must load the same seven rows and must
        // not show the guide again.
        HomeActivity again = start(HomeActivity.class);
        ListView list = again.findViewById(R.id.lv_theme);
        waitFor(() -> list.getAdapter().getCount() == 7);
        assertEquals(View.GONE, again.findViewById(R.id.ly_guide).getVisibility());
    }

    @Test
    public void loadFailureOverlayRetriesAndOffersBinding() throws Exception {
        // The port is saved before stopping so the server can come back at the same address the
        // app already uses.
        int port = WatchServer.get().port();
        WatchServer.stop();
        HomeActivity home = start(HomeActivity.class);
        waitFor(() -> home.findViewById(R.id.ly_retry).isShown());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network, the retry is refused with a toast, before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(home.findViewById(R.id.tv_retry));
        assertEquals(home.getString(R.string.network_not_connnect), lastToast());

        // The saved network info is put back, and the server restarts on its old port, so the next
        // retry can succeed.
        shadowOf(cm).setActiveNetworkInfo(net);
        WatchServer.start(port);
        click(home.findViewById(R.id.tv_retry));
        ListView themes = home.findViewById(R.id.lv_theme);
        // Success shows as both the filled list and the retry overlay being hidden.
        waitFor(() -> themes.getAdapter().getCount() == 7 && !home.findViewById(R.id.ly_retry).isShown());

        // the habit tab with no device: the bind panel
        click(home.findViewById(R.id.ly_habit));
        // With no device, the habit tab shows the bind panel, and its button opens
        // BindDeviceActivity.
        waitFor(() -> home.findViewById(R.id.ly_unbind).isShown());
        click(home.findViewById(R.id.tv_bind));
        assertEquals(BindDeviceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineBannerUnreadBadgeAndWifiResendGoesHome() throws Exception {
        // The device is bound under the offline MAC, so the banner reports it as offline,
        // formatted with the device name.
        HomeActivity home = homeWithDevices("13800000041", "爸爸", MAC_OFFLINE);
        TextView tips = home.findViewById(R.id.tv_unbind);
        waitFor(() -> tips.isShown() && tips.getText().toString().equals(home.getString(R.string.device_no_net, "小P")));

        // Another account asks to join the device and this phone's account confirms it, so that
        // account may send to the family chat.
        long dev = DataManager.instance().getCurrentDevice().getDeviceUid();
        String other = otherPhone("13900000041");
        api(other, "/api/bind/bindDev", "mac", MAC_OFFLINE);
        api(appToken(), "/api/bind/confirmBindDev", "deviceUid", dev, "customUid", otherUid);
        JSONObject text = new JSONObject();
        // The chat payload sits under key "102": type 4 with duration 0, and its value is the
        // UTF-8 text in Base64.
        text.put("102", JSON.parseObject("{\"type\":4,\"duration\":0,\"value\":\"" + Base64.getEncoder().encodeToString("你好".getBytes(StandardCharsets.UTF_8)) + "\"}"));
        api(other, "/app/api/message/send", "deviceUid", dev, "suid_t", 1, "pl", Collections.singletonList(text));
        // The server's recorded pushes reach the app, so the unread badge below counts one
        // message.
        deliverPushes();
        shadowOf(app).clearNextStartedActivities();   // the earlier join request's confirm screen
        TextView badge = home.findViewById(R.id.tv_num);
        waitFor(() -> badge.isShown() && "1".equals(badge.getText().toString()));

        // the device is offline: the banner leads to re-sending Wi-Fi, which returns to Home
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Tapping the banner for an offline device opens the bind screen at its Wi-Fi step, titled
        // connect_wifi.
        click(tips);
        BindDeviceActivity bind = next(BindDeviceActivity.class);
        assertEquals(home.getString(R.string.connect_wifi), ((TextView) bind.findViewById(R.id.tv_title)).getText().toString());
        // A connected Wi-Fi named "Home" is faked and announced by broadcast, and the settle lets
        // the bind screen's receiver see it.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("11:22:33:44:55:66");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        AppStart.settle(200);
        bind.findViewById(R.id.btnBindNext).performClick();
        ((EditText) bind.findViewById(R.id.etWifiPwd)).setText("12345678");
        // The property is set only around the bind click and cleared in finally, so no later test
        // sees it.
        System.setProperty(EsptouchTask.DEVICE_MAC_PROPERTY, MAC_OFFLINE);
        try {
            bind.findViewById(R.id.btnBind).performClick();
            next(HomeActivity.class);
        } finally {
            System.clearProperty(EsptouchTask.DEVICE_MAC_PROPERTY);
        }
        // Success starts Home and finishes the bind screen.
        assertTrue(bind.isFinishing());
    }

    @Test
    public void mineTabShowsADeviceBoundWhileItStayedOpenAndAClosedHomeHearsNoChange() throws Exception {
        home("13800000061");   // no device yet
        // A second Home is fully set up, loaded, then destroyed; its tip view is kept to show that
        // later device changes no longer reach it.
        ActivityController<HomeActivity> closed = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView themes = closed.get().findViewById(R.id.lv_theme);
        waitFor(() -> themes.getAdapter() != null && themes.getAdapter().getCount() == 7);
        closed.pause().stop().destroy();
        View closedTips = closed.get().findViewById(R.id.tv_unbind);
        assertEquals(View.VISIBLE, closedTips.getVisibility());

        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = c.get();
        click(home.findViewById(R.id.ly_mine));
        AppStart.settle(200);
        // The mine fragment's root view is kept, so the same views can be checked after the
        // activity resumes.
        View mine = home.getFragmentManager().findFragmentById(R.id.ly_home).getView();
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_bind_tips).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.tv_name).getVisibility());

        // a new device bound by its code while Home, on the mine tab, waits underneath
        c.pause().stop();
        CaptureActivity scan = start(CaptureActivity.class);
        // The scan screen's content holds a form: its second child is the code field and its third
        // is the submit button.
        ViewGroup form = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("selvolor://bind?sn=SL2019A00001&mac=" + MAC_ONLINE);
        form.getChildAt(2).performClick();
        // A uid above zero shows the scanned bind has set a current device.
        waitFor(() -> DataManager.instance().getCurrentDevice().getDeviceUid() > 0);
        // Once restarted and resumed, the mine tab shows the new device's name, birth and QR views
        // instead of the bind tip.
        c.restart().resume();
        assertEquals(View.GONE, mine.findViewById(R.id.tv_bind_tips).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_name).getVisibility());
        assertEquals("小P", text(mine, R.id.tv_name));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_birth).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.iv_qr).getVisibility());
        assertEquals(View.VISIBLE, closedTips.getVisibility());   // its device listener went with it
    }

    /**
     * Lays the view out as a size-by-size square and draws it into a fresh ARGB_8888 bitmap; a
     * transparent pixel reads as 0.
     */
    private static Bitmap drawn(View v, int size) {
        v.layout(0, 0, size, size);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** No screen uses RoundView; here it frames a picture on Home, as a layout would give it its radius and colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundFrameTakesItsRadiusAndColour() throws Exception {
        // The started Home only serves as the Context the view is built with.
        HomeActivity home = home("13800000009");
        RoundView frame = new RoundView(home, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.roundRadius, "20px").addAttribute(R.attr.roundColor, "#ff0000ff").build());
        // Drawing first at 100 px and then at 200 px checks that the second draw uses only the new
        // size.
        drawn(frame, 100);
        Bitmap b = drawn(frame, 200);   // drawn again, larger
        assertEquals(0xff0000ff, b.getPixel(50, 1));   // the border in its colour, formerly grey
        assertEquals(0, b.getPixel(10, 10));   // inside a 20 px corner, formerly masked as by 48 px
        assertEquals(0, b.getPixel(98, 5));   // formerly the first draw's top-right corner stayed in the path
    }
}
