/*
 * Drives the account flows of the app through its real screens under Robolectric: login with input
 * checks, registration and password reset by SMS code, WeChat and QQ entry, logout, and the two
 * ways a session is ended from outside. Accounts and codes are seeded in or read from WatchServer.
 * Outcomes are checked on three sides: which screen is started next, the session held in
 * DataManager, and the server's answer to the stored token. Background requests are awaited with
 * waitFor rather than assumed to be done after a click.
 */
package com.selvolor.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvolor.AppTest;
import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.UserInfo;
import com.selvolor.net.DataManager;
import com.selvolor.settings.AppSetActivity;
import com.selvolor.stubs.server.WatchServer;
import com.selvolor.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, each from its screen against the server replacement. */
public class AccountJobsTest extends AppTest {
    /**
     * An eleven-digit number used as the valid phone; the first test types its first ten digits to
     * hit the local phone-format error.
     */
    private static final String PHONE = "13800000001";

    @Test
    public void loginChecksInputThenStoresSessionAndOffersAccountAgain() throws Exception {
        // The returned uid is compared later with the uid of the session the app stores.
        long uid = WatchServer.addAccount(PHONE, "abc123");
        LoginActivity login = start(LoginActivity.class);
        // A number one digit short is rejected with msg_phone_error before any request. After
        // that, a valid phone with the password field still empty fails on msg_pwd_error.
        type(login, R.id.etId, "1380000000");
        click(login, R.id.btnLogin);
        assertEquals(app.getString(R.string.msg_phone_error), lastToast());
        type(login, R.id.etId, PHONE);
        click(login, R.id.btnLogin);
        assertEquals(app.getString(R.string.msg_pwd_error), lastToast());
        type(login, R.id.etPwd, "wrong1");
        click(login, R.id.btnLogin);
        // The wrong password does reach the server, so the test waits for the server's error toast
        // and for btnLogin to be enabled again, so that the retry below starts only after the
        // failed attempt has finished.
        waitFor(() -> "手机号或密码错误".equals(lastToast()) && login.findViewById(R.id.btnLogin).isEnabled());

        type(login, R.id.etPwd, "abc123");
        click(login, R.id.btnLogin);
        next(HomeActivity.class);
        UserInfo user = DataManager.instance().getUserInfo();
        assertTrue(user.isLogin());
        assertEquals(uid, (long) user.getUid());
        // The stored access token must be accepted: getBindDev answers resultCode 0, while the
        // logout test expects 3 for a token that has been ended.
        assertEquals(0, api(user.getAccessToken(), "/api/bind/getBindDev").getIntValue("resultCode"));
        // A successful login also sets the uid, written as a decimal string, as the push account.
        assertEquals(String.valueOf(uid), pushAccount());
        // A new LoginActivity is prefilled with the phone and password of the last successful
        // login.
        LoginActivity again = start(LoginActivity.class);
        assertEquals(PHONE, text(again, R.id.etId));
        assertEquals("abc123", text(again, R.id.etPwd));
    }

    @Test
    public void registerByCodeAndPasswordEndsOnHome() throws Exception {
        click(start(LoginActivity.class), R.id.btnRegister);
        RegisterActivity reg = next(RegisterActivity.class);
        click(reg, R.id.serviceAgreement);
        // The agreement link is checked as an ACTION_VIEW intent carrying the agreement URL, read
        // back from the shadow application.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://service-host.example/agreement.html", web.getDataString());

        toPasswordStep(reg);
        type(reg, R.id.etSetPwd, "abc123");
        // The two passwords differ only in their last character, and the mismatch is rejected
        // locally with msg_pwd_compare_error.
        type(reg, R.id.etSetPwd2, "abc124");
        click(reg, R.id.tvNext);
        assertEquals(app.getString(R.string.msg_pwd_compare_error), lastToast());
        type(reg, R.id.etSetPwd2, "abc123");
        click(reg, R.id.tvNext);
        next(HomeActivity.class);
        UserInfo user = DataManager.instance().getUserInfo();
        assertTrue(user.isLogin());
        // Registration alone must give a usable session: its token answers resultCode 0, and the
        // new uid becomes the push account.
        assertEquals(0, api(appToken(), "/api/bind/getBindDev").getIntValue("resultCode"));
        assertEquals(String.valueOf(user.getUid()), pushAccount());
    }

    @Test
    public void resetPasswordBackReturnsToCodeStepAndNewPasswordLogsIn() throws Exception {
        WatchServer.addAccount(PHONE, "abc123");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tvForgetPwd);
        RegisterActivity reset = next(RegisterActivity.class);
        toPasswordStep(reset);
        // Three seconds of main-looper time are run so the code countdown has moved on before its
        // text is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String countdown = text(reset, R.id.tvVerityTime);
        // A full back press (down, then up) on the password step must return to the code step
        // instead of finishing the screen. The unchanged countdown text shows that going back
        // leaves the timer alone.
        reset.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reset.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(reset.isFinishing());
        assertEquals(View.VISIBLE, reset.findViewById(R.id.llVerity).getVisibility());
        assertEquals(countdown, text(reset, R.id.tvVerityTime));

        // Without retyping anything, tvNext must lead to the password step again, relying on the
        // code entered before the back press.
        click(reset, R.id.tvNext);
        waitFor(() -> reset.findViewById(R.id.llSetPwd).getVisibility() == View.VISIBLE);
        type(reset, R.id.etSetPwd, "xyz789");
        type(reset, R.id.etSetPwd2, "xyz789");
        click(reset, R.id.tvNext);
        // A reset finishes its screen and starts no new activity, which returns the user to the
        // login screen still open underneath, where the new password must now work.
        waitFor(reset::isFinishing);
        assertNull(shadowOf(app).peekNextStartedActivity());
        type(login, R.id.etId, PHONE);
        type(login, R.id.etPwd, "xyz789");
        click(login, R.id.btnLogin);
        next(HomeActivity.class);
    }

    @Test
    public void weChatLoginReportsNotInstalledAndShareReplyIsNoCrash() throws Exception {
        // With WeChat not installed, the WeChat button only shows wx_not_install. A share reply
        // with ERR_OK is then passed directly to onResp, which must finish the entry screen.
        click(start(LoginActivity.class), R.id.btnLoginWX);
        assertEquals(app.getString(R.string.wx_not_install), lastToast());
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_OK;
        WXEntryActivity entry = start(WXEntryActivity.class);
        entry.onResp(share);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void qqLoginEndsInItsFailurePathAndCloses() throws Exception {
        click(start(LoginActivity.class), R.id.btnLoginQQ);
        QQLoginActivity qq = next(QQLoginActivity.class);
        // The test only waits for QQLoginActivity to finish on its own.
        waitFor(qq::isFinishing);
    }

    @Test
    public void logoutFromAppSettingsEndsSessionAndShowsLogin() throws Exception {
        login(PHONE);
        // The token is captured before logout so it can be checked against the server afterwards.
        String token = appToken();
        AppSetActivity set = start(AppSetActivity.class);
        click(set, R.id.btnLogout);
        // Logout asks for confirmation, and the dialog_sure button of the latest dialog confirms
        // it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        next(LoginActivity.class);
        assertTrue(set.isFinishing());
        assertFalse(DataManager.instance().getUserInfo().isLogin());
        assertNull(pushAccount());
        // Ending the token on the server is awaited instead of asserted at once, because it is not
        // required to finish before the login screen opens.
        waitFor(() -> api(token, "/api/bind/getBindDev").getIntValue("resultCode") == 3);
    }

    @Test
    public void expiredSessionClosesScreensAndOpensLoginWithNotice() throws Exception {
        login(PHONE);
        // The settings screen is opened first so the test can check that a rejected session also
        // finishes screens already open.
        AppSetActivity set = start(AppSetActivity.class);
        // After token(PHONE), the app's stored session is expected to be refused; resultCode 3 is
        // the same answer the logout test waits for on an ended token.
        token(PHONE);
        start(SplashActivity.class);   // its device fetch answers resultCode 3
        LoginActivity login = next(LoginActivity.class);
        assertTrue(set.isFinishing());
        assertFalse(DataManager.instance().getUserInfo().isLogin());
        // A LoginActivity opened because of a rejected session carries the action token_invalid
        // and shows the token_invalid notice in a dialog.
        assertEquals("token_invalid", login.getIntent().getAction());
        assertNotice(R.string.token_invalid);
    }

    @Test
    public void loggedInElsewhereWhileAwayOpensLoginWithNoticeOnReturn() throws Exception {
        long uid = WatchServer.addAccount(PHONE, "abc123");
        // The activity is built through a controller so the test can pause and stop it, which puts
        // the app in the background while the push arrives.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        type(c.get(), R.id.etId, PHONE);
        type(c.get(), R.id.etPwd, "abc123");
        click(c.get(), R.id.btnLogin);
        waitFor(() -> DataManager.instance().getUserInfo().isLogin());
        c.pause().stop();   // the app goes to the background
        token(PHONE);
        // The push is delivered while no screen is in the foreground. The session must then be
        // flagged as logged in on another device and no longer count as logged in.
        deliverPush(lastPush(uid));
        waitFor(() -> DataManager.instance().getUserInfo().isLoginInOtherDevice());
        assertFalse(DataManager.instance().getUserInfo().isLogin());

        // Activities started while in the background are cleared, so next() sees the LoginActivity
        // opened on return through SplashActivity. It carries the same token_invalid action but
        // shows the login_in_other_device notice.
        shadowOf(app).clearNextStartedActivities();
        start(SplashActivity.class);   // back to the app
        LoginActivity login = next(LoginActivity.class);
        assertEquals("token_invalid", login.getIntent().getAction());
        assertNotice(R.string.login_in_other_device);
    }

    // ---------------------------------------------------------------- helpers

    /** Phone, code sent (countdown runs), code checked: ends on the password step. */
    private void toPasswordStep(RegisterActivity reg) throws InterruptedException {
        type(reg, R.id.etPhone, PHONE);
        click(reg, R.id.tvVerityTime);
        // Sending the code is confirmed two ways: WatchServer has recorded a code for PHONE, and
        // tvNext has become enabled.
        waitFor(() -> WatchServer.lastCode(PHONE) != null && reg.findViewById(R.id.tvNext).isEnabled());
        // While the countdown runs, the send button shows digits followed by s, such as 59s.
        assertTrue(text(reg, R.id.tvVerityTime).matches("\\d+s"));
        // The code is read back from WatchServer, which recorded it when it was sent.
        type(reg, R.id.etVerity, WatchServer.lastCode(PHONE));
        click(reg, R.id.tvNext);
        waitFor(() -> reg.findViewById(R.id.llSetPwd).getVisibility() == View.VISIBLE);
    }

    private void assertNotice(int message) {
        // Reads the message of the most recent dialog, so it must be called before any other
        // dialog opens after the notice.
        assertEquals(app.getString(message), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
    }

    /** The account the push stand-in keeps on this phone. */
    private String pushAccount() {
        // Mode 0 is MODE_PRIVATE; the result is null when no account is stored, which is what the
        // logout test expects.
        return app.getSharedPreferences("aliyun_push_standin", 0).getString("account", null);
    }

    /**
     * Sets the text directly, with no key events, so only text watchers and later reads of the
     * field see the change.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }
}
