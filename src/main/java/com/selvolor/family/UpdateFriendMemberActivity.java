/*
 * Edits a friend contact: changes its nickname, removes it, or marks it as the primary contact
 * through a checkbox. The nickname is typed in a dialog that only updates the on-screen label, and
 * nothing is sent until save. Save compares the label with mMember.name: if they match, it just
 * runs the first-contact step and closes. Otherwise it posts a modify request with the new
 * nickname and the unchanged phone, then runs the first-contact step. The removal and nickname
 * dialogs both register this activity for tv_ok and tv_cancel, so doClick checks which one is
 * showing, removal first. Successful requests broadcast "action.add.member", and a successful
 * modify also returns the updated member under "k_member".
 */
package com.selvolor.family;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.entity.UrlConstant;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;

public class UpdateFriendMemberActivity extends MemberBaseActivity {

    /**
     * Label holding the nickname as edited on screen; it differs from mMember.name until a modify
     * request succeeds.
     */
    private TextView tvName;
    private CheckBox cbFrt;
    /**
     * Member read from the launching Intent under "k_member"; its uid, level, name and phone feed
     * every request here.
     */
    private Member mMember;
    /**
     * Text field inside the nickname dialog; it stays null until showAutoDialog first builds that
     * dialog.
     */
    private EditText etName;
    private Dialog mAutoDg;
    private Dialog mOutDg;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate so the flag already holds true while the base class's
        // onCreate runs.
        isShowSave = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_update_friend);
        setTitle(R.string.member_edit_friend);
        TextView tv = findViewById(R.id.tv_label);
        // The row label is changed to read as a nickname, and tapping the row opens the nickname
        // dialog below.
        tv.setText(R.string.member_nick);

        mMember = getIntent().getParcelableExtra("k_member");
        tvName = findViewById(R.id.tv_name);
        tvName.setText(mMember.name);

        cbFrt = findViewById(R.id.cb_frt);
        findViewById(R.id.ly_relation).setOnClickListener(this);
        findViewById(R.id.tv_out).setOnClickListener(this);
    }

    @Override
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.ly_relation:
                showAutoDialog();
                break;

            case R.id.tv_save: {
                String nick = tvName.getText().toString();
                if (nick.length() <= 0) {
                    toast(R.string.member_relation_emp);
                    return;
                }

                // Example: with saved name "Tom", saving an unchanged label only runs the
                // first-contact step and closes, while a label of "Tim" sends the modify request.
                if (nick.equals(mMember.name)) {
                    // With true the first-contact callback may close the screen; finish() below
                    // runs at once without waiting, and nothing is sent while the checkbox is
                    // clear.
                    setFirstContact(true);
                    finish();
                    return;
                }

                updateUserInfo(nick, mMember.phone);
                // False keeps the first-contact callback from finishing, so the modify callback
                // closes the screen with the result.
                setFirstContact(false);
                break;
            }

            case R.id.tv_out:
                showOutDialog();
                break;

            case R.id.tv_ok:
                if (mOutDg!=null && mOutDg.isShowing()) {
                    mOutDg.dismiss();
                    removeMember();
                }
                else if (mAutoDg!=null && mAutoDg.isShowing()) {
                    // The nickname dialog is not dismissed here; updateNick dismisses it only once
                    // the text passes its checks, so a refused entry stays open for correction.
                    updateNick();
                }
                break;

            case R.id.tv_cancel:
                if (mOutDg!=null && mOutDg.isShowing()) {
                    mOutDg.dismiss();
                }
                else if (mAutoDg!=null && mAutoDg.isShowing()) {
                    mAutoDg.dismiss();
                }
                break;
        }
    }

    private void removeMember() {
        Log.d(TAG, "removeMember() uid="+mMember.uid);
        JSONObject json = new JSONObject();
        json.put("customUid", mMember.uid);
        json.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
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

    private void updateNick() {
        String nick = etName.getText().toString();
        if (nick.length() <= 0) {
            toast(R.string.member_nick_emp);
            return;
        }

        // The check is against the saved name, not the current label: after the label was changed
        // from "Tom" to "Tim", entering "Tom" again is refused and the label stays "Tim".
        if (nick.equals(mMember.name)) {
            toast(R.string.member_nick_not_change);
            return;
        }

        mAutoDg.dismiss();
        // Only the label changes; mMember keeps the old name, which is how save detects the edit.
        tvName.setText(nick);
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

    private void showAutoDialog() {
        if (mAutoDg==null) {
            mAutoDg = new Dialog(this);
            mAutoDg.setContentView(R.layout.member_dg_relation_auto);
            Window window = mAutoDg.getWindow();
            if (window!=null)
                window.setBackgroundDrawableResource(android.R.color.transparent);
            mAutoDg.findViewById(R.id.tv_ok).setOnClickListener(this);
            mAutoDg.findViewById(R.id.tv_cancel).setOnClickListener(this);
            etName = mAutoDg.findViewById(R.id.et_name);
            TextView tv = mAutoDg.findViewById(R.id.tv_title);
            tv.setText(R.string.member_edit_nick);
        }

        // The field is refilled from the label on every opening, so an unsaved earlier edit is
        // shown rather than the saved name, with the cursor placed at its end.
        String name = tvName.getText().toString();
        etName.setText(name);
        if (!TextUtils.isEmpty(name))
            etName.setSelection(name.length());

        mAutoDg.show();
    }

    private void updateUserInfo(final String relation, final String number) {
        Log.d(TAG, "updateUserInfo() relation="+relation+", number="+number);
        JSONObject json = new JSONObject();
        json.put("customUid", mMember.uid);
        json.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        // An admin is sent with LEVEL_FAMILY in place of its own level; every other level is sent
        // unchanged.
        json.put("level", mMember.level==Member.LEVEL_ADMIN ? Member.LEVEL_FAMILY : mMember.level);
        json.put("number", number);
        json.put("relation", relation);

        OkHttpManager.instance().postAsync(UrlConstant.MODIFY_CONTACT, json,
                new MemberBaseActivity.AbsCall("updateUserInfo", R.string.member_update_fail, R.string.member_update_success, true) {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        // Toasting, setting the result and finishing are posted to the UI thread;
                        // mMember changes only here, so a failed request leaves it as loaded.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast(R.string.member_update_success);
                                mMember.name = relation;
                                mMember.phone = number;
                                Intent intent = new Intent();
                                intent.putExtra("k_member", mMember);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                });
    }

    /**
     * This sends a request only when the checkbox is ticked. The flag controls whether the
     * callback shows its success message and closes the screen.
     */
    protected void setFirstContact(boolean noCall) {
        if (cbFrt.isChecked()) {
            resetFirstContact(noCall);
        }
    }

    private void resetFirstContact(boolean noCall) {
        Log.d(TAG, "setFirstContact() uid="+mMember.uid);
        JSONObject json = new JSONObject();
        json.put("customUid", mMember.uid);
        json.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());

        OkHttpManager.instance().postAsync(UrlConstant.SET_PRIMARY_CONTACT, json,
                new MemberBaseActivity.AbsCall("setFirstContact", R.string.member_set_fail, R.string.member_set_success, noCall) {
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
