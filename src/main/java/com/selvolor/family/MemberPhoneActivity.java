/*
 * Dialog-style screen for entering a member's phone number: it opens with the current number from
 * k_phone and, on confirm, returns the edited number in k_phone with RESULT_OK. A text watcher
 * keeps at most one '+', and only at the start, while the user types. Confirming rejects empty and
 * one-character input with a toast, and every close plays the same animation pair used when the
 * screen opens.
 */
package com.selvolor.family;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.selvolor.R;
import com.selvolor.activity.ClickActivity;

public class MemberPhoneActivity extends ClickActivity implements View.OnClickListener {

    private EditText etPhone;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_dg_phone);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.vw_touch).setOnClickListener(this);
        findViewById(R.id.ly_phone).setOnClickListener(this);


        String phone = getIntent().getStringExtra("k_phone");
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPhone.setText(phone);
        // A prefilled number gets the cursor at its end; when no number is passed, the field
        // starts empty.
        if (!TextUtils.isEmpty(phone)) {
            etPhone.setSelection(phone.length());
        }
        // Only a single leading '+' is allowed in the number
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Keeps a leading '+' and strips every other one: '+86+1' becomes '+861', and '1+2'
            // becomes '12'.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                if (str.startsWith("+")) {
                    String e = str.substring(1);
                    if (e.contains("+")) {
                        e = e.replace("+", "");
                        resetText("+" + e);
                    } else {
                        return;
                    }
                } else {
                    if (str.contains("+")) {
                        str = str.replace("+", "");
                        resetText(str);
                    }
                }
            }


            // setText re-enters onTextChanged, but the rewritten text has no stray '+', and the
            // equality check stops any repeat. The cursor steps back one place for the removed
            // character unless it is past the new end: typing '+' after '12' in '1234' gives
            // '12+34' with the cursor at 3, and the rewritten '1234' puts it back at 2.
            private void resetText(String str) {
                if (str.equals(etPhone.getText().toString())) {
                    return;
                }
                int cursorStart = etPhone.getSelectionEnd();
                int newLen = str.length();

                if (cursorStart >= newLen) {
                    cursorStart = newLen;
                } else {
                    cursorStart--;
                }
                etPhone.setText(str);
                etPhone.setSelection(cursorStart);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void doClick(View v) {
        switch (v.getId()) {
            // Clicks on ly_phone are consumed here and do nothing, unlike vw_touch, which closes
            // the screen like cancel.
            case R.id.ly_phone: {
                break;
            }
            case R.id.tv_cancel:
            case R.id.vw_touch: {
                onBackPressed();
                break;
            }
            // Any other id falls through to the confirm branch.
            default:
            case R.id.tv_ok: {
                String phone = etPhone.getText().toString();
                if (phone.length() <= 0) {
                    toast(R.string.member_phone_emp);
                    return;
                }
                // Only the length is checked, so any text of two or more characters is returned
                // exactly as entered.
                if (phone.length() < 2) {
                    toast(R.string.member_phone_11);
                    return;
                }
                setResult(Activity.RESULT_OK, new Intent().putExtra("k_phone", phone));
                onBackPressed();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.dg_inside_in, R.anim.dg_inside_out);
    }

    /**
     * Request code 11 identifies the returned k_phone in the caller's onActivityResult.
     */
    public static void startActivity(Activity activity, String phone) {
        activity.startActivityForResult(new Intent(activity, MemberPhoneActivity.class)
                .putExtra("k_phone", phone), 11);
        activity.overridePendingTransition(R.anim.dg_inside_in, R.anim.dg_inside_out);
    }

}
