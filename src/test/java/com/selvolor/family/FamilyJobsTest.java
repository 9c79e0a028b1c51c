/*
 * Runs the family-circle screens against the local server replacement, one member task per test,
 * and then checks the rules and error paths. Each test builds the same circle on the server
 * through circle(), logs in, and reaches the member list from the chat screen through enter(). The
 * screens are driven only through clicks on real views. The visible list is read back through the
 * adapter helpers groups() and row(). The clicked map spaces clicks on the same screen, and back()
 * hands a finished screen's result to the screen that opened it, so a test has to call back()
 * before it reads the opener.
 */
package com.selvolor.family;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvolor.AppTest;
import com.selvolor.R;
import com.selvolor.chat.ChatActivity;
import com.selvolor.host.AppStart;
import com.selvolor.net.DataManager;
import com.selvolor.settings.MemberChangeService;
import com.selvolor.stubs.server.WatchServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The family jobs, from the chat screen's member icon, against the server replacement. */
public class FamilyJobsTest extends AppTest {
    /**
     * Two account phones that share one password. ADMIN binds the device first and so owns it,
     * while MOM joins through the admin's confirmation.
     */
    private static final String ADMIN = "13800000001", MOM = "13800000002", PWD = "abc123";
    /**
     * Server uids that circle() fills in: the two accounts and the bound device. They change with
     * each test that builds a circle.
     */
    private long admin, mom, device;
    private String momToken;
    /**
     * Holds the time of the last click per screen; click(View, Activity) reads it to keep the
     * screen's click throttle from swallowing a click.
     */
    private final Map<Activity, Long> clicked = new HashMap<>();

    // ---------------------------------------------------------------- jobs

    @Test
    public void familyCircleGroupsMarksOwnRowAndReloads() throws Exception {
        MemberMainActivity main = open(ADMIN);
        // groups() prints each group as title:names in adapter order, so this also fixes the order
        // of the four levels.
        assertEquals("[管理员:爸爸, 家庭成员:妈妈, 通话成员:爷爷, 好友:豆豆的小P]", groups(main));
        // The own-row marker shows only on the logged-in member's row, and the admin sees a remove
        // button on other members' rows.
        assertEquals(View.VISIBLE, row(main, "爸爸").findViewById(R.id.tv_self).getVisibility());
        assertEquals(View.GONE, row(main, "妈妈").findViewById(R.id.tv_self).getVisibility());
        assertEquals(View.VISIBLE, row(main, "妈妈").findViewById(R.id.tv_remove).getVisibility());
        // a member changes elsewhere; push 205 becomes action.add.member (MsgManageService)
        api(momToken, "/api/bind/modifyContact", "deviceUid", device, "customUid", mom, "relation", "姥姥");
        // The broadcast is sent straight to the local broadcast manager, so only the list's reload
        // path is tested here, not the push handling.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MemberBaseActivity.ACTION_MEMBER_ADD));
        // The reload is asynchronous, so the test polls until the new relation shows in the family
        // group.
        waitFor(() -> groups(main).contains("家庭成员:姥姥"));
    }

    @Test
    public void qrInviteSharesEndInTheirFailurePaths() throws Exception {
        MemberMainActivity main = open(ADMIN);
        // The title bar's right button opens the invite QR screen, which shows the device serial
        // and a drawn code.
        click(main, R.id.tv_right);
        MemberQrCodeActivity qr = next(MemberQrCodeActivity.class);
        assertEquals("SL2019A00001", text(qr, R.id.tv_sn));
        assertNotNull(((ImageView) qr.findViewById(R.id.iv_code)).getDrawable());
        // No WeChat, QQ or Weibo app is present in the test runtime, so each share target ends in
        // its own failure toast.
        click(qr, R.id.iv_wx);
        waitFor(() -> "您还没有安装微信".equals(lastToast()));
        click(qr, R.id.iv_qq);
        waitFor(() -> "分享失败".equals(lastToast()));
        click(qr, R.id.iv_wb);
        waitFor(() -> "您还没有安装微博".equals(lastToast()));
    }

    @Test
    public void addCallContactThroughRelationAndPhone() throws Exception {
        MemberMainActivity main = open(ADMIN);
        click(main, R.id.tv_add);
        MemberAddActivity add = next(MemberAddActivity.class);
        click(add, R.id.ly_call);
        MemberAddCallActivity call = next(MemberAddCallActivity.class);
        // The finish button checks the relation first, so with nothing chosen it toasts and stays.
        click(call, R.id.tv_finish);
        assertEquals("请选择关系", lastToast());
        click(call, R.id.ly_relation);
        MemberRelationActivity rel = next(MemberRelationActivity.class);
        // A relation that another member already uses is refused in the list itself.
        pick(rel, "妈妈");   // taken by a member
        assertEquals("该关系已被使用", lastToast());
        pick(rel, "自定义");
        MemberRelationDialog dlg = next(MemberRelationDialog.class);
        // The custom-name dialog rejects an empty name and then a name that is already a preset,
        // and it accepts only a new name such as 姑姑.
        click(dlg, R.id.tv_ok);
        assertEquals("请输入关系名称", lastToast());
        ((EditText) dlg.findViewById(R.id.et_name)).setText("叔叔");   // a preset name
        click(dlg, R.id.tv_ok);
        assertEquals("该名称已存在", lastToast());
        ((EditText) dlg.findViewById(R.id.et_name)).setText("姑姑");
        click(dlg, R.id.tv_ok);
        // Results pass back one screen at a time, dialog to relation list to the add-call screen,
        // which then shows the chosen name.
        back(dlg, rel);
        back(rel, call);
        assertEquals("姑姑", text(call, R.id.tv_name));
        click(call, R.id.ly_phone);
        MemberPhoneActivity phone = next(MemberPhoneActivity.class);
        ((EditText) phone.findViewById(R.id.et_phone)).setText("1");
        // The phone screen requires 11 digits, so "1" is refused and 13911112222 is accepted.
        click(phone, R.id.tv_ok);
        assertEquals("请输入11位手机号", lastToast());
        ((EditText) phone.findViewById(R.id.et_phone)).setText("13911112222");
        click(phone, R.id.tv_ok);
        back(phone, call);
        click(call, R.id.tv_finish);
        back(call, add);
        // Finishing the call contact also closes the add menu, and the new contact is listed after
        // 爷爷 in the call group.
        assertTrue(add.isFinishing());
        waitFor(() -> groups(main).contains("通话成员:爷爷,姑姑"));
        assertEquals("13911112222", ((TextView) row(main, "姑姑").findViewById(R.id.tv_phone)).getText().toString());
    }

    @Test
    public void ownRelationAndPrimaryContact() throws Exception {
        MemberMainActivity main = open(ADMIN);
        // Tapping one's own row opens the own-info screen rather than an edit screen for another
        // member.
        click(row(main, "爸爸").findViewById(R.id.ly_member), main);
        MemberInfoActivity info = next(MemberInfoActivity.class);
        click(info, R.id.ly_relation);
        MemberRelationActivity rel = next(MemberRelationActivity.class);
        pick(rel, "外公");
        back(rel, info);
        click(info, R.id.tv_right);   // the title bar's 保存
        back(info, main);
        // Only the admin's relation changes, and the group order stays the same.
        assertEquals("[管理员:外公, 家庭成员:妈妈, 通话成员:爷爷, 好友:豆豆的小P]", groups(main));
        // the admin makes 妈妈 the first contact
        click(row(main, "妈妈").findViewById(R.id.ly_member), main);
        UpdateFamilyMemberActivity edit = next(UpdateFamilyMemberActivity.class);
        ((CheckBox) edit.findViewById(R.id.cb_frt)).setChecked(true);
        click(edit, R.id.tv_save);
        waitFor(() -> groups(main).startsWith("[第一联系人:妈妈, 管理员:外公, 通话成员"));
        assertEquals("妈妈 (家庭成员)", text(row(main, "妈妈"), R.id.tv_name));
    }

    @Test
    public void adminEditsMembersByLevel() throws Exception {
        MemberMainActivity main = open(ADMIN);
        // call-only: a new phone
        UpdateCallMemberActivity call = callMemberWithNewPhone(main);
        click(call, R.id.tv_save);
        back(call, main);
        assertEquals("13900000010", text(row(main, "爷爷"), R.id.tv_phone));
        // friend: removed
        click(row(main, "豆豆的小P").findViewById(R.id.ly_member), main);
        UpdateFriendMemberActivity friend = next(UpdateFriendMemberActivity.class);
        click(friend, R.id.tv_out);
        // The friend's exit button asks in a dialog, and the confirming click is throttled against
        // the edit screen that owns it.
        click(ShadowDialog.getLatestDialog(), friend, R.id.tv_ok);
        waitFor(() -> !groups(main).contains("好友"));
        // family: the admin passes on
        click(row(main, "妈妈").findViewById(R.id.ly_member), main);
        UpdateFamilyMemberActivity family = next(UpdateFamilyMemberActivity.class);
        click(family, R.id.ly_turn);
        // Confirming the transfer makes 妈妈 the admin and moves 爸爸 into the family group.
        click(ShadowDialog.getLatestDialog(), family, R.id.tv_ok);
        waitFor(() -> groups(main).startsWith("[管理员:妈妈, 家庭成员:爸爸"));
        // runStartedServices runs only the member-change service (see runService). The test then
        // waits until the current device's owner field has become 0.
        runStartedServices();
        waitFor(() -> DataManager.instance().getCurrentDevice().getOwner() == 0);
        // After the transfer, the remove button is hidden on 妈妈's row for the former admin.
        assertEquals(View.GONE, row(main, "妈妈").findViewById(R.id.tv_remove).getVisibility());
    }

    @Test
    public void removeAndTransferFromTheList() throws Exception {
        MemberMainActivity main = open(ADMIN);
        // The list rows also carry remove and transfer buttons. Each one confirms in a dialog and
        // then toasts its result.
        click(row(main, "爷爷").findViewById(R.id.tv_remove), main);
        click(ShadowDialog.getLatestDialog(), main, R.id.tv_ok);
        waitFor(() -> "踢出成功".equals(lastToast()) && !groups(main).contains("爷爷"));
        click(row(main, "妈妈").findViewById(R.id.tv_turn), main);
        click(ShadowDialog.getLatestDialog(), main, R.id.tv_ok);
        waitFor(() -> "转让成功".equals(lastToast()) && groups(main).startsWith("[管理员:妈妈"));
        runStartedServices();
        waitFor(() -> DataManager.instance().getCurrentDevice().getOwner() == 0);
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void qrShareWithoutQrContentDoesNotCrash() throws Exception {
        open(ADMIN);
        // An empty QR content makes the screen draw no code. The QQ share then runs on a worker
        // thread, where an exception would not fail the test by itself.
        DataManager.instance().getCurrentDevice().setQrCode("");
        MemberQrCodeActivity qr = start(MemberQrCodeActivity.class);
        assertNull(((ImageView) qr.findViewById(R.id.iv_code)).getDrawable());
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler catches anything thrown on that thread during the settle time. The
        // finally block restores the previous handler so later tests keep normal crash handling.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);   // the share's worker thread
        try {
            click(qr, R.id.iv_qq);
            AppStart.settle(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
    }

    @Test
    public void addCallRefusedAtTheMaximumAndForNonAdmins() throws Exception {
        circle();
        String a = token(ADMIN);
        // With 爷爷 from circle(), these 49 numbers, 13900001000 to 13900001048, make 50 call
        // contacts. At that count the add screen refuses and starts nothing.
        for (int i = 0; i < 49; i++)
            api(a, "/app/api/bind/addCallContact", "deviceUid", device, "number", "1390000" + (1000 + i), "relation", "号" + i);
        MemberMainActivity main = enter(ADMIN);
        click(main, R.id.tv_add);
        MemberAddActivity add = next(MemberAddActivity.class);
        click(add, R.id.ly_call);
        assertEquals("通话成员已达上限", lastToast());
        assertNull(shadowOf(app).peekNextStartedActivity());
        // 妈妈 is no admin: the call row is greyed and does nothing, other rows offer no edits
        MemberMainActivity momMain = enter(MOM);
        assertEquals(View.GONE, row(momMain, "爷爷").findViewById(R.id.tv_remove).getVisibility());
        click(row(momMain, "爷爷").findViewById(R.id.ly_member), momMain);
        assertNull(shadowOf(app).peekNextStartedActivity());
        click(momMain, R.id.tv_add);
        MemberAddActivity momAdd = next(MemberAddActivity.class);
        assertEquals(0xff828282, ((TextView) momAdd.findViewById(R.id.tv_admin)).getCurrentTextColor());
        momAdd.findViewById(R.id.ly_call).performClick();
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void failedSaveSaysSoAndStays() throws Exception {
        MemberMainActivity main = open(ADMIN);
        UpdateCallMemberActivity call = callMemberWithNewPhone(main);
        // Stopping the server makes the save request fail. The edit screen toasts and stays open,
        // so the typed phone is not lost.
        WatchServer.stop();   // the network is gone
        click(call, R.id.tv_save);
        waitFor(() -> "修改失败".equals(lastToast()));
        assertFalse(call.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** The family circle on the server: 爸爸 the admin, 妈妈 family, 爷爷 call-only, and the device's friend. */
    private void circle() throws Exception {
        admin = WatchServer.addAccount(ADMIN, PWD);
        mom = WatchServer.addAccount(MOM, PWD);
        String a = token(ADMIN);
        momToken = token(MOM);
        // The admin's bind by MAC returns the new device uid. The same MAC bound by MOM becomes a
        // request that the admin then confirms with her uid.
        device = api(a, "/api/bind/bindDev", "mac", "18fe349aa3c4").getJSONObject("data").getLongValue("deviceUid");
        api(momToken, "/api/bind/bindDev", "mac", "18fe349aa3c4");   // a request to the admin
        api(a, "/api/bind/confirmBindDev", "deviceUid", device, "customUid", mom);
        // Each member sets their own relation with their own token, while the admin adds 爷爷 as a
        // call-only contact by number.
        api(a, "/api/bind/modifyContact", "deviceUid", device, "customUid", admin, "relation", "爸爸");
        api(momToken, "/api/bind/modifyContact", "deviceUid", device, "customUid", mom, "relation", "妈妈");
        api(a, "/app/api/bind/addCallContact", "deviceUid", device, "number", "13900000009", "relation", "爷爷");
    }

    /** Opens 爷爷 (call-only) and types a new phone, 13900000010, back on the edit screen, not yet saved. */
    private UpdateCallMemberActivity callMemberWithNewPhone(MemberMainActivity main) throws Exception {
        click(row(main, "爷爷").findViewById(R.id.ly_member), main);
        UpdateCallMemberActivity call = next(UpdateCallMemberActivity.class);
        click(call, R.id.ly_phone);
        MemberPhoneActivity phone = next(MemberPhoneActivity.class);
        ((EditText) phone.findViewById(R.id.et_phone)).setText("13900000010");
        // The phone screen's result reaches the edit screen through back(), and the caller does
        // the save.
        click(phone, R.id.tv_ok);
        back(phone, call);
        return call;
    }

    private MemberMainActivity open(String phone) throws Exception {
        circle();
        return enter(phone);
    }

    /** Logs in through the login screen, then opens the family circle from the chat screen's member icon. */
    private MemberMainActivity enter(String phone) throws Exception {
        loginHome(phone);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        ChatActivity chat = start(ChatActivity.class);
        click(chat, R.id.iv_right);
        MemberMainActivity main = next(MemberMainActivity.class);
        // The friend group is listed last, so waiting for it means the whole list has loaded.
        waitFor(() -> groups(main).contains("好友"));
        return main;
    }

    /** Of the services the app started, the member-change service runs. */
    @Override
    protected void runService(Intent i) {
        // Any other service the app starts is skipped. i.getComponent() must be non-null, so every
        // started intent here is expected to be explicit.
        if (MemberChangeService.class.getName().equals(i.getComponent().getClassName())) super.runService(i);
    }

    private static MemberMainAdapter adapter(MemberMainActivity main) {
        return (MemberMainAdapter) ((ExpandableListView) main.findViewById(R.id.lv_member)).getExpandableListAdapter();
    }

    /** Group titles with their members' names, as shown. */
    private static String groups(MemberMainActivity main) {
        MemberMainAdapter a = adapter(main);
        List<String> out = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            StringBuilder s = new StringBuilder(a.getGroup(g).name + ":");
            // Names within a group are joined with commas, and List.toString adds the brackets and
            // ", " between groups. For example, a call group holding 爷爷 and 姑姑 reads 通话成员:爷爷,姑姑.
            for (int c = 0; c < a.getChildrenCount(g); c++) s.append(c > 0 ? "," : "").append(a.getChild(g, c).name);
            out.add(s.toString());
        }
        return out.toString();
    }

    /** The list's row for a member, drawn by the adapter. */
    private static View row(MemberMainActivity main, String name) {
        MemberMainAdapter a = adapter(main);
        ExpandableListView lv = main.findViewById(R.id.lv_member);
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (name.equals(a.getChild(g, c).name)) return a.getChildView(g, c, false, null, lv);
        // A missing name fails with the current groups in the message.
        throw new AssertionError(name + " not in " + groups(main));
    }

    private void click(Activity a, int id) throws Exception {
        click(a.findViewById(id), a);
    }

    private void click(Dialog d, Activity owner, int id) throws Exception {
        // A dialog button's clicks are spaced by its owning screen, because the throttle state is
        // kept per activity.
        click(d.findViewById(id), owner);
    }

    /** Clicks a view whose clicks the screen throttles (ClickActivity): spaced past its interval. */
    private void click(View v, Activity owner) throws Exception {
        Long last = clicked.get(owner);
        // Waits until 1100 ms have passed since the last click on this screen. For example, a last
        // click at t=1000 and now t=1500 gives a 600 ms sleep. Math.max keeps the sleep from going
        // negative.
        if (last != null) Thread.sleep(Math.max(0, last + 1100 - System.currentTimeMillis()));
        // performClick returns false when the view has no click listener, so clicking a view that
        // does nothing fails here.
        assertTrue(v.performClick());
        // The time is recorded after the click, so the next gap is counted from when this click
        // ran.
        clicked.put(owner, System.currentTimeMillis());
        AppStart.settle(300);
    }

    private void pick(MemberRelationActivity rel, String name) throws Exception {
        ListView lv = rel.findViewById(R.id.lv_relation);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (name.equals(((MemberRelation) lv.getAdapter().getItem(i)).name)) {
                // Clicks the item at position i with no view and id i. The list is searched by
                // relation name, and an absent name fails with that name.
                lv.performItemClick(null, i, i);
                AppStart.settle(300);
                return;
            }
        throw new AssertionError(name);
    }

    /** The finished screen's result goes back to the screen that started it. */
    private static void back(Activity from, Activity to) throws Exception {
        waitFor(from::isFinishing);
        // answer() is given the opener and the finished screen, in that order, after the finished
        // screen has started finishing.
        answer(to, from);
        AppStart.settle(300);
    }

}
