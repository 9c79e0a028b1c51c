/*
 * Edits a family member: hands the admin role to them, removes them, or marks them as the primary
 * contact through a checkbox. Transfer and removal each open a confirmation dialog that is built
 * on first use and reused afterwards. Both dialogs register this activity for tv_ok and tv_cancel,
 * so doClick tells them apart by which one is showing. Each request posts JSON with the member's
 * uid and the current device's uid through OkHttpManager. On success it broadcasts
 * "action.add.member" before the screen closes. The call-member subclass builds on mMember,
 * setFirstContact and doClick.
 */
package com.selvolor.family;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.entity.UrlConstant;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;
import com.selvolor.settings.MemberChangeService;

public class UpdateFamilyMemberActivity extends MemberBaseActivity {

    /**
     * Primary-contact checkbox; setFirstContact sends a request only while it is ticked.
     */
    private CheckBox cbFrt;
    /**
     * Member being edited, read from the launching Intent under "k_member"; every dialog and
     * request reads its uid, level or name, and the subclass updates it after a successful modify.
     */
    protected Member mMember;
    private Dialog mAdminDg;
    private Dialog mOutDg;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate so the flag already holds true while the base class's
        // onCreate runs.
        isShowSave = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_update_family);
        setTitle(R.string.member_edit_family);
        findViewById(R.id.ly_turn).setOnClickListener(this);
        findViewById(R.id.tv_out).setOnClickListener(this);
        mMember = getIntent().getParcelableExtra("k_member");
        cbFrt = findViewById(R.id.cb_frt);
    }

    @Override
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.ly_turn:
                showAdminDialog();
                break;

            // Here save only runs the first-contact step with true; this class sends no other
            // edited fields.
            case R.id.tv_save:
                setFirstContact(true);
                break;

            case R.id.tv_out:
                showOutDialog();
                break;

            case R.id.tv_ok:
                // The admin dialog is checked before the removal dialog; a tap with neither
                // showing does nothing.
                if (mAdminDg!=null && mAdminDg.isShowing()) {
                    mAdminDg.dismiss();
                    turnAdmin();
                }
                else if (mOutDg!=null && mOutDg.isShowing()) {
                    mOutDg.dismiss();
                    removeMember();
                }
                break;

            case R.id.tv_cancel:
                if (mAdminDg!=null && mAdminDg.isShowing()) {
                    mAdminDg.dismiss();
                }
                else if (mOutDg!=null && mOutDg.isShowing()) {
                    mOutDg.dismiss();
                }
                break;
        }
    }

    /**
     * This sends a request only when the checkbox is ticked. The flag is passed through to the
     * request callback and controls whether that callback shows its success message and closes
     * the screen.
     */
    protected void setFirstContact(boolean noCall) {
        if (cbFrt.isChecked()) {
            resetFirstContact(noCall);
        }
    }

    private void showAdminDialog() {
        if (mAdminDg==null) {
            mAdminDg = new Dialog(this);
            mAdminDg.setContentView(R.layout.member_dg_turn_admin);
            Window window = mAdminDg.getWindow();
            if (window!=null)
                window.setBackgroundDrawableResource(android.R.color.transparent);
            mAdminDg.findViewById(R.id.tv_ok).setOnClickListener(this);
            mAdminDg.findViewById(R.id.tv_cancel).setOnClickListener(this);
            TextView tv = mAdminDg.findViewById(R.id.tv_smy);
            // The summary is filled in only when the dialog is first built, so it keeps the name
            // mMember had at that moment.
            tv.setText(getString(R.string.member_turn_admin_smy, mMember.name));
        }

        mAdminDg.show();
    }

    private void showOutDialog() {
        if (mOutDg==null) {
            mOutDg = new Dialog(this);
            mOutDg.setContentView(R.layout.member_dg_out);
            Window window = mOutDg.getWindow();
            if (window!=null)
                window.setBackgroundDrawableResource(android.R.color.transparent);
            mOutDg.findViewById(R.id.tv_ok).setOnClickListener(this);
            mOutDg.findViewById(R.id.tv_cancel).setOnClickListener(this);
        }
        mOutDg.show();
    }

    private void turnAdmin() {
        Log.d(TAG, "turnAdmin() uid="+mMember.uid);
        JSONObject json = new JSONObject();
        json.put("customUid", mMember.uid);
        json.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());

        OkHttpManager.instance().postAsync(UrlConstant.TRANSFER_ADMIN, json,
                new AbsCall("turnAdmin", R.string.member_turn_fail, R.string.member_turn_success, true) {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        // Besides the broadcast, a successful transfer also starts
                        // MemberChangeService before closing.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("action.add.member"));
                        startService(new Intent(getApplicationContext(), MemberChangeService.class));
                        finish();
                    }
                });
    }

    private void removeMember() {
        Log.d(TAG, "removeMember() uid="+mMember.uid);
        JSONObject json = new JSONObject();
        json.put("customUid", mMember.uid);
        json.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        // Unlike the transfer and first-contact requests, removal also sends the member's level.
        json.put("level", mMember.level);

        OkHttpManager.instance().postAsync(UrlConstant.DEL_CONTACT, json,
                new AbsCall("removeMember", R.string.member_remove_fail, R.string.member_remove_success, true) {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("action.add.member"));
                        finish();
                    }
                });
    }

    private void resetFirstContact(boolean noCall) {
        Log.d(TAG, "setFirstContact() uid="+mMember.uid);
        JSONObject json = new JSONObject();
        json.put("customUid", mMember.uid);
        json.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());

        OkHttpManager.instance().postAsync(UrlConstant.SET_PRIMARY_CONTACT, json,
                new AbsCall("setFirstContact", R.string.member_set_fail, R.string.member_set_success, noCall) {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("action.add.member"));
                        // With a modify request in flight (false), its callback closes the screen with the result.
                        if (noCall)
                            finish();
                    }
                });
    }
}
