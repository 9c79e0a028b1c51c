/*
 * Edits a contact's relation name and phone number on top of the family-member editor, reusing its
 * layout, loaded mMember, first-contact checkbox and confirmation dialogs. onCreate shows the
 * relation and phone rows and hides the admin-transfer row. Tapping those rows opens other
 * screens, whose results come back through onActivityResult into the two labels. On save the
 * labels are compared with mMember: if nothing changed, only the first-contact step runs and the
 * screen closes. Otherwise a modify request is posted, and its callback returns the updated member
 * under "k_member". Clicks this class does not claim go to the parent's doClick.
 */
package com.selvolor.family;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.entity.UrlConstant;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;

public class UpdateCallMemberActivity extends UpdateFamilyMemberActivity {

    private TextView tvName;
    private TextView tvPhone;
    private Dialog mPhoneDg;
    private EditText etPhone;
    private View vwTouch;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The parent's onCreate sets the layout and loads mMember, so every findViewById and
        // mMember read below depends on it running first; the title set next replaces the one the
        // parent chose.
        super.onCreate(savedInstanceState);
        setTitle(R.string.member_edit_call);
        View view = findViewById(R.id.ly_relation);
        view.setOnClickListener(this);
        view.setVisibility(View.VISIBLE);
        vwTouch = findViewById(R.id.vw_touch);
        tvName = findViewById(R.id.tv_name);
        tvName.setText(mMember.name);
        view = findViewById(R.id.ly_phone);
        view.setOnClickListener(this);
        view.setVisibility(View.VISIBLE);
        tvPhone = findViewById(R.id.tv_phone);
        tvPhone.setText(mMember.phone);
        findViewById(R.id.ly_turn).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // The overlay made visible in doClick just before the phone screen opens is hidden again
        // whenever this screen resumes, including the first resume after creation.
        vwTouch.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without an Intent leave both labels untouched; code 2 is
        // the request code used when the relation picker is launched below.
        if (resultCode==RESULT_OK && data!=null) {
            switch (requestCode) {
                case 2:
                    tvName.setText(data.getStringExtra("k_relation"));
                    break;

                case 11:
                    tvPhone.setText(data.getStringExtra("k_phone"));
                    break;
            }
        }
    }

    @Override
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.ly_relation: {
                Intent intent = new Intent(this, MemberRelationActivity.class);
                // The picker receives the list this screen got under "k_list" and the current
                // label, so it opens on the present relation.
                intent.putExtra("k_list", getIntent().getParcelableArrayListExtra("k_list"));
                intent.putExtra("k_relation", tvName.getText().toString());
                startActivityForResult(intent, 2);
                break;
            }

            case R.id.ly_phone:
                vwTouch.setVisibility(View.VISIBLE);
                MemberPhoneActivity.startActivity(this, tvPhone.getText().toString());
                break;

            case R.id.tv_cancel:
                // The phone dialog's buttons share the tv_ok and tv_cancel ids with the parent's
                // dialogs, so the phone dialog is checked first and the click reaches the parent
                // only when it is not showing.
                if (mPhoneDg!=null && mPhoneDg.isShowing()) {
                    mPhoneDg.dismiss();
                    break;
                }
                super.doClick(v);
                break;

            case R.id.tv_ok:
                if (mPhoneDg!=null && mPhoneDg.isShowing()) {
                    String phone = etPhone.getText().toString();
                    // A failed check returns before dismissing, so the dialog stays open with the
                    // typed text.
                    if (phone.length() <= 0) {
                        toast(R.string.member_phone_emp);
                        return;
                    }

                    if (phone.length() <= PHONE_LEN) {
                        toast(R.string.member_phone_11);
                        return;
                    }

                    mPhoneDg.dismiss();
                    mMember.phone = phone;
                    tvPhone.setText(phone);
                    break;
                }
                super.doClick(v);
                break;

            case R.id.tv_save: {
                String relation = tvName.getText().toString();
                if (relation.length() <= 0) {
                    toast(R.string.member_relation_emp);
                    return;
                }

                String phone = tvPhone.getText().toString();
                // Both fields must match the loaded member for this shortcut; for example, keeping
                // relation "Mom" but changing the phone number sends the modify request instead.
                if (relation.equals(mMember.name) && phone.equals(mMember.phone)) {
                    // With true the first-contact callback may close the screen itself; the
                    // request is asynchronous, so finish() below does not wait for it, and nothing
                    // is sent while the checkbox is clear.
                    setFirstContact(true);
                    finish();
                    return;
                }

                updateUserInfo(relation, phone);
                // False keeps the first-contact callback from finishing, leaving that to the
                // modify callback, which also delivers the result Intent.
                setFirstContact(false);
                break;
            }

            default:
                super.doClick(v);
                break;
        }
    }

    private void showPhoneDialog() {
        if (mPhoneDg==null) {
            mPhoneDg = new Dialog(this);
            mPhoneDg.setContentView(R.layout.member_dg_phone);
            Window window = mPhoneDg.getWindow();
            if (window!=null)
                window.setBackgroundDrawableResource(android.R.color.transparent);
            mPhoneDg.findViewById(R.id.tv_ok).setOnClickListener(this);
            mPhoneDg.findViewById(R.id.tv_cancel).setOnClickListener(this);
            etPhone = mPhoneDg.findViewById(R.id.et_phone);
        }

        etPhone.setText(mMember.phone);
        if (mMember.phone!=null)
            etPhone.setSelection(mMember.phone.length());

        mPhoneDg.show();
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
                new AbsCall("updateUserInfo", R.string.member_update_fail, R.string.member_update_success, true) {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        // Toasting, setting the result and finishing are posted to the UI thread;
                        // mMember is changed only here, so a failed request leaves it as loaded.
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
}
