/*
 * Drives the app's device jobs through its real screens: Wi-Fi and QR binding, an admin answering
 * join requests, editing the baby profile and its picture, unbinding, and switching devices. Each
 * test logs an account in through the DeviceTestBase helpers, taps views, and moves on only after
 * AppStart.settle or waitFor, because server answers arrive on worker threads. Other accounts act
 * straight on the WatchServer through api calls with their tokens, and deliverPushes makes the app
 * fetch the pushes those calls produce. Results are read from toasts, intent extras, DataManager's
 * current device and the server's getBabyInfo answers.
 */
package com.selvolor.settings;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.espressif.iot.esptouch.EsptouchTask;
import com.google.zxing.activity.CaptureActivity;
import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.Device;
import com.selvolor.host.AppStart;
import com.selvolor.net.DataManager;
import com.selvolor.register.LoginActivity;
import com.selvolor.stubs.server.WatchServer;
import com.selvolor.tools.CommonUtil;
import com.selvolor.widget.datepicker.OGDatePicker;
import com.selvolor.widget.timepicker.TargetStepPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;


import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceJobsTest extends DeviceTestBase {

    @Test
    public void wifiProvisioningBindsNewDeviceThenBabyInfoGoesHome() throws Exception {
        HomeActivity home = home("13800000011");
        // Location is granted before the bind screen opens;
        // bindTappedBeforeAnyWifiSeenThenLeftWithoutLocationAccess covers the screen without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(home.findViewById(R.id.tv_unbind));
        BindDeviceActivity bind = next(BindDeviceActivity.class);
        // A connected 2.4 GHz network (2412 MHz is channel 1) is set on the WifiManager shadow,
        // and the broadcast below makes the screen read it, as the SSID check at 63 confirms.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("11:22:33:44:55:66");
        shadowOf(wifi).setFrequency(2412);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        AppStart.settle(200);
        assertEquals("Home", ((TextView) bind.findViewById(R.id.tvWifiNameInfo)).getText().toString());
        bind.findViewById(R.id.btnBindNext).performClick();
        ((EditText) bind.findViewById(R.id.etWifiPwd)).setText("12345678");
        bind.findViewById(R.id.btnBind).performClick();
        // DEVICE_MAC_PROPERTY is not set yet, so this first attempt fails: the button is enabled
        // again and the config_fai toast shows.
        waitFor(() -> bind.findViewById(R.id.btnBind).isEnabled());   // no device answered
        assertEquals(bind.getString(R.string.config_fai), lastToast());

        SetBabyInfoActivity baby;
        // With the property set, the retry finds MAC_ONLINE and the app opens SetBabyInfoActivity;
        // the finally clears it so later tests again find no device even if next throws.
        System.setProperty(EsptouchTask.DEVICE_MAC_PROPERTY, MAC_ONLINE);
        try {
            bind.findViewById(R.id.btnBind).performClick();
            baby = next(SetBabyInfoActivity.class);
        } finally {
            System.clearProperty(EsptouchTask.DEVICE_MAC_PROPERTY);
        }
        long deviceUid = baby.getIntent().getLongExtra("deviceUid", -1);
        // Owner 1 because no other account had bound this device; the QR test below, where another
        // account is admin, expects 0.
        assertEquals(1, baby.getIntent().getIntExtra("owner", -1));
        assertEquals(deviceUid, DataManager.instance().getCurrentDevice().getDeviceUid());

        ((EditText) baby.findViewById(R.id.etBabyName)).setText("豆豆");
        baby.findViewById(R.id.genderLayout).performClick();
        AppStart.settle(200);
        // The sex menu is a fragment found by its tag; the settle above gives it time to be added
        // before it is looked up.
        baby.getFragmentManager().findFragmentByTag("BottomMenuSex").getView().findViewById(R.id.gender_item_girl).performClick();
        // A birthday in next year must be refused with baby_info_birth_error before a valid one is
        // taken.
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        pickBirthday(baby, nextYear);
        assertEquals(baby.getString(R.string.baby_info_birth_error), lastToast());
        pickBirthday(baby, 2018);
        // The picker got month 6 and the screen shows 06, so the month is passed 1-based and
        // printed zero-padded.
        assertEquals("2018-06-01", ((TextView) baby.findViewById(R.id.babyBirth)).getText().toString());
        baby.findViewById(R.id.relationLayout).performClick();
        SelelctRelationActivity relation = next(SelelctRelationActivity.class);
        ListView list = relation.findViewById(R.id.lv_relation);
        AppStart.settle(300);
        // Row 1 of the relation list is the one the check at 97 expects to read mb_mm.
        list.performItemClick(null, 1, 1);
        // answer takes the waiting screen first and the answering screen second, here and at 139,
        // 211, 221 and 222.
        answer(baby, relation);
        assertEquals(baby.getString(R.string.mb_mm), ((TextView) baby.findViewById(R.id.babyRelation)).getText().toString());
        baby.findViewById(R.id.nextClick).performClick();
        next(HomeActivity.class);
        Device d = DataManager.instance().getCurrentDevice();
        // Expected order is name, gender, birthday, relation: the girl choice is stored as 0 and
        // the birthday as yyyyMMdd, 20180601.
        assertEquals("豆豆 0 20180601 " + baby.getString(R.string.mb_mm), d.getDeviceName() + " " + d.getGender() + " " + d.getBirthday() + " " + d.getRelation());
    }

    /**
     * Opens the birthday menu, sets year-6-1 and commits; the settle after opening lets the
     * fragment be found by tag, and the one after committing lets the toast or the shown date
     * update.
     */
    private static void pickBirthday(SetBabyInfoActivity baby, int year) throws InterruptedException {
        baby.findViewById(R.id.birthLayout).performClick();
        AppStart.settle(200);
        View menu = baby.getFragmentManager().findFragmentByTag("BottomMenuBirthDay").getView();
        ((OGDatePicker) menu.findViewById(R.id.date_packer)).setDate(year, 6, 1, false);
        menu.findViewById(R.id.tv_commit).performClick();
        AppStart.settle(200);
    }

    @Test
    public void qrBindOfAdminedDeviceWaitsForAgreementThenMembersChange() throws Exception {
        // The other account binds MAC_ONLINE first and so becomes its admin, which makes this
        // phone's later bind a request.
        String admin = otherPhone("13900000021");
        long deviceUid = api(admin, "/api/bind/bindDev", "mac", MAC_ONLINE).getJSONObject("data").getLongValue("deviceUid");
        HomeActivity home = home("13800000021");
        long me = DataManager.instance().getUserInfo().getUid();
        home.findViewById(R.id.iv_scan).performClick();
        CaptureActivity scan = next(CaptureActivity.class);
        // The scan screen's content holds a form: child 1 takes the scanned text and child 2
        // submits it.
        ViewGroup form = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("selvolor://bind?sn=SL2019A00001&mac=" + MAC_ONLINE);
        form.getChildAt(2).performClick();
        waitFor(() -> "已向管理员发送绑定请求，请等待管理员同意".equals(lastToast()));
        // While the request waits, the scan screen stays open.
        assertTrue(!scan.isFinishing());

        // The admin agrees on the server, naming this phone's uid as customUid.
        api(admin, "/api/bind/confirmBindDev", "deviceUid", deviceUid, "customUid", me);
        // The scan screen is made the top task before the push is handled, as topActivity
        // describes.
        topActivity(scan);
        deliverPushes();
        SetBabyInfoActivity baby = next(SetBabyInfoActivity.class);
        // Owner 0 because another account is admin; the scanned text comes through as qrCode and
        // the name row is hidden.
        assertEquals(0, baby.getIntent().getIntExtra("owner", -1));
        assertEquals(deviceUid, baby.getIntent().getLongExtra("deviceUid", -1));
        assertEquals("selvolor://bind?sn=SL2019A00001&mac=" + MAC_ONLINE, baby.getIntent().getStringExtra("qrCode"));
        assertEquals(View.GONE, baby.findViewById(R.id.babyName).getVisibility());
        baby.findViewById(R.id.relationLayout).performClick();
        SelelctRelationActivity relation = next(SelelctRelationActivity.class);
        AppStart.settle(300);
        ((ListView) relation.findViewById(R.id.lv_relation)).performItemClick(null, 1, 1);
        answer(baby, relation);
        baby.findViewById(R.id.nextClick).performClick();
        next(HomeActivity.class);
        // Still 0 here; only the transfer below changes it.
        assertEquals(0, DataManager.instance().getCurrentDevice().getOwner());

        // the admin hands the device over: push 2020 refreshes this phone's owner flag
        api(admin, "/api/bind/transferAdmin", "deviceUid", deviceUid, "customUid", me);
        deliverPushes();
        waitFor(() -> DataManager.instance().getCurrentDevice().getOwner() == 1);
    }

    /** What the app's isActivityRunning sees as the top screen. */
    private void topActivity(Activity a) {
        // A single task is listed, so its topActivity is the one any query of running tasks
        // reports.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, a.getClass());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void adminAnswersJoinRequestsQueuedAndLive() throws Exception {
        String mine = otherPhone("13800000051");
        long dev = api(mine, "/api/bind/bindDev", "mac", MAC_ONLINE).getJSONObject("data").getLongValue("deviceUid");
        // The admin's own bind is finished on the server, relation included, before this phone
        // logs in.
        api(mine, "/api/bind/setBabyInfo", "deviceUid", dev, "relation", "爸爸");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.etId)).setText("13800000051");
        ((EditText) login.get().findViewById(R.id.etPwd)).setText("abc123");
        login.get().findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Home is built from the intent the login screen started, then the login screen is torn
        // down.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        login.pause().stop().destroy();
        home.pause().stop();   // in the background: the request waits

        String joiner = otherPhone("13900000051");
        long joinerUid = otherUid;
        // A second account binding the same device gives the admin a join request.
        api(joiner, "/api/bind/bindDev", "mac", MAC_ONLINE);
        deliverPushes();
        // Home is stopped, so the request opens no screen yet.
        assertNull(shadowOf(app).peekNextStartedActivity());
        // Bringing Home back opens the queued request's ConfirmBindActivity.
        home.restart().resume();
        ConfirmBindActivity confirm = next(ConfirmBindActivity.class);
        // The summary carries the joiner's phone and the name 小P through request_join.
        assertEquals(app.getString(R.string.request_join, "13900000051", "小P"), ((TextView) confirm.findViewById(R.id.summery)).getText().toString());
        confirm.findViewById(R.id.agree).performClick();
        // Agreeing leaves a push containing 2010 for the joiner; refusing below leaves one
        // containing 2001.
        waitFor(() -> WatchServer.pushed(joinerUid).toString().contains("2010"));

        String refused = otherPhone("13900000052");
        long refusedUid = otherUid;
        api(refused, "/api/bind/bindDev", "mac", MAC_ONLINE);
        deliverPushes();
        // Home is resumed now, so this request's screen opens straight after the push fetch.
        next(ConfirmBindActivity.class).findViewById(R.id.refuse).performClick();
        waitFor(() -> WatchServer.pushed(refusedUid).toString().contains("2001"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the shown picture goes through ImageDecoder
    public void babyInfoScreenEditsPictureAndUnbindsLastDevice() throws Exception {
        HomeActivity home = homeWithDevices("13800000061", "爸爸", MAC_ONLINE);
        String token = appToken();
        long dev = DataManager.instance().getCurrentDevice().getDeviceUid();
        click(home.findViewById(R.id.ly_mine));
        AppStart.settle(200);
        home.findViewById(R.id.baby_top_layout).performClick();
        BabyInfoActivity info = next(BabyInfoActivity.class);
        ListView rows = info.findViewById(R.id.babyInfoList);
        rows.performItemClick(null, 1, 1);   // gender
        AppStart.settle(200);
        info.getFragmentManager().findFragmentByTag("BottomMenuSex").getView().findViewById(R.id.gender_item_girl).performClick();
        // The server's stored gender turns 0 after the girl choice, the same mapping checked at
        // 101.
        waitFor(() -> api(token, "/api/bind/getBabyInfo", "deviceUid", dev).getJSONObject("data").getIntValue("gender") == 0);
        // 1600 ms is a little over the 1500 that the profile reload is given at 251, so the reload
        // is done before the next row is tapped.
        AppStart.settle(1600);
        rows.performItemClick(null, 0, 0);   // name
        SetBabyNameActivity name = next(SetBabyNameActivity.class);
        ((EditText) name.findViewById(R.id.etSetName)).setText("豆豆");
        name.findViewById(R.id.tv_right).performClick();
        // The name screen finishes itself once the save answers; only then is its result passed
        // back.
        waitFor(name::isFinishing);
        answer(info, name);
        AppStart.settle(1600);
        rows.performItemClick(null, 3, 3);   // relation: a custom one
        SelelctRelationActivity relation = next(SelelctRelationActivity.class);
        AppStart.settle(600);
        ListView presets = relation.findViewById(R.id.lv_relation);
        // The last row of the preset list opens CustomRelation.
        presets.performItemClick(null, presets.getCount() - 1, 0);
        CustomRelation custom = next(CustomRelation.class);
        ((EditText) custom.findViewById(R.id.et_relation)).setText("干爸");
        custom.findViewById(R.id.tv_ok).performClick();
        // The custom relation goes back in two steps, first to the relation list and then to the
        // info screen.
        answer(relation, custom);
        answer(info, relation);
        waitFor(() -> "干爸".equals(api(token, "/api/bind/getBabyInfo", "deviceUid", dev).getJSONObject("data").getString("relation")));
        // The name saved earlier is still on the server after the relation change.
        assertEquals("豆豆", api(token, "/api/bind/getBabyInfo", "deviceUid", dev).getJSONObject("data").getString("deviceName"));

        // the device picture, from the gallery
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        info.findViewById(R.id.babyIcon).performClick();
        AppStart.settle(200);
        // Tapping the icon adds the photo menu; selectedIconResource(1) is then called straight on
        // the activity and opens the gallery pick checked below.
        assertTrue(info.getFragmentManager().findFragmentByTag("BottomMenuSelectPhoto").isAdded());
        info.selectedIconResource(1);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick answers with the file from picture(); the server then stores a devPicture path
        // containing dev_ and the device uid.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        waitFor(() -> api(token, "/api/bind/getBabyInfo", "deviceUid", dev).getJSONObject("data").getString("devPicture").contains("/dev_" + dev));

        shadowOf(app).clearNextStartedActivities();   // the gallery pick
        // The unbind dialog is confirmed; with no device left the app goes to LoginActivity and
        // DataManager's list is empty.
        info.findViewById(R.id.unBind).performClick();
        AppStart.settle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        next(LoginActivity.class);
        assertTrue(DataManager.instance().getDevices().isEmpty());
    }

    @Test
    public void babyInfoScreenLeftBeforeItsReloadAnswers() throws Exception {
        homeWithDevices("13800000111", "爸爸", MAC_ONLINE);
        synchronized (WatchServer.get()) {   // the server answers once the screen is gone
            Robolectric.buildActivity(BabyInfoActivity.class).setup().pause().stop().destroy();
        }
        // No assertion follows: the test fails only if handling the late answer on the main looper
        // during this settle throws.
        AppStart.settle(1500);   // the profile reload answers
    }

    @Test
    public void bindTappedBeforeAnyWifiSeenThenLeftWithoutLocationAccess() throws Exception {
        ActivityController<BindDeviceActivity> c = Robolectric.buildActivity(BindDeviceActivity.class).setup();   // location not granted
        BindDeviceActivity bind = c.get();
        // The same two taps as in the first test, but with no location access and no network set.
        bind.findViewById(R.id.btnBindNext).performClick();
        ((EditText) bind.findViewById(R.id.etWifiPwd)).setText("12345678");
        bind.findViewById(R.id.btnBind).performClick();
        waitFor(() -> bind.findViewById(R.id.btnBind).isEnabled());   // no device answered
        assertEquals(bind.getString(R.string.config_fai), lastToast());
        // The screen is torn down after the failed attempt, with location still not granted.
        c.pause().stop().destroy();
    }

    @Test
    public void birthdayMenuSpaceRowAndAgeTakeTheirInput() throws Exception {
        homeWithDevices("13800000131", "爸爸", MAC_ONLINE);
        BabyInfoActivity info = start(BabyInfoActivity.class);
        BottomMenuBirthDay menu = new BottomMenuBirthDay();
        menu.setBirthDay(2018, 6, 1);   // before the menu's view exists
        menu.show(info.getFragmentManager(), "BottomMenuBirthDay");
        AppStart.settle(200);
        OGDatePicker picker = menu.getView().findViewById(R.id.date_packer);
        // The date set before show reaches the picker once its view exists.
        assertEquals("2018-6-1", picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDay());

        ListView rows = info.findViewById(R.id.babyInfoList);
        SettingsAdapter adapter = (SettingsAdapter) rows.getAdapter();
        // A single item with empty strings replaces the rows, and its table text must stay empty.
        adapter.setItems(Collections.singletonList(new SettingsItem("", "", 1)));
        assertEquals("", text(adapter.getView(0, null, rows), R.id.set_item_table));

        // -86400000 ms is one day before the epoch; the age text for it is empty.
        assertEquals("", CommonUtil.getPersonAgeByBirthDate(app, -86400000L));   // 1969-12-31
    }

    @Test
    public void switchDeviceFollowsChoiceAndRefusesSixth() throws Exception {
        // One online and one offline device are bound for this account.
        HomeActivity home = homeWithDevices("13800000071", "爸爸", MAC_ONLINE, MAC_OFFLINE);
        long first = DataManager.instance().getCurrentDevice().getDeviceUid();
        click(home.findViewById(R.id.ly_mine));
        AppStart.settle(1600);
        ListView mine = home.findViewById(R.id.my_list);
        // Row 1 of the mine list opens SwitchDeviceActivity.
        mine.performItemClick(null, 1, 1);
        SwitchDeviceActivity sw = next(SwitchDeviceActivity.class);
        ListView devices = sw.findViewById(R.id.setDeviceList);
        waitFor(() -> devices.getAdapter().getCount() == 2);
        // Picks whichever of the two list positions is not the current device: if entry 0 is the
        // first device, 1, else 0.
        int other = DataManager.instance().getDevices().get(0).getDeviceUid() == first ? 1 : 0;
        devices.performItemClick(null, other, other);
        // Choosing a device closes the switch screen at once.
        assertTrue(sw.isFinishing());
        Device now = DataManager.instance().getCurrentDevice();
        assertTrue(now.getDeviceUid() != first);
        TextView tips = home.findViewById(R.id.tv_unbind);
        click(home.findViewById(R.id.ly_first));
        waitFor(() -> tips.isShown());   // the offline one is current now

        String token = appToken();
        // Three more binds bring this account to five devices.
        for (String mac : new String[]{"18fe349aa3c5", "18fe349aa3c7", "18fe349aa3c8"}) api(token, "/api/bind/bindDev", "mac", mac);
        SwitchDeviceActivity five = start(SwitchDeviceActivity.class);
        waitFor(() -> ((ListView) five.findViewById(R.id.setDeviceList)).getAdapter().getCount() == 5);
        // With five devices the add button refuses with most_five and starts no screen.
        five.findViewById(R.id.setSwitchBtn).performClick();
        assertEquals(app.getString(R.string.most_five), lastToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** No screen uses TargetStepPicker; a step target is the baby's, so it is set here as the baby's page would set a saved one. */
    @Test
    public void stepPickerSelectsTheSavedTarget() throws Exception {
        HomeActivity home = homeWithDevices("13800000062", "爸爸", MAC_ONLINE);
        click(home.findViewById(R.id.ly_mine));
        AppStart.settle(200);
        home.findViewById(R.id.baby_top_layout).performClick();
        BabyInfoActivity info = next(BabyInfoActivity.class);
        TargetStepPicker steps = new TargetStepPicker(info);
        // 5000 is looked up as a value in getDataList; the check reads back the entry at
        // getCurrentPosition.
        steps.setSelectedTargetStep(5000);
        assertEquals(5000, (int) steps.getDataList().get(steps.getCurrentPosition()));   // formerly 30000: 5000 taken as a position
    }
}
