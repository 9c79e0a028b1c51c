/*
 * Edit screen for an existing member passed under K_MEMBER. The relation can be changed through
 * MemberRelationActivity, while the phone and first-contact rows are hidden. Saving, by the right
 * title button or tv_finish, compares the fields with the member's stored values. If nothing
 * changed it toasts and may send only the first-contact request; otherwise it posts the new
 * relation to the modify-contact URL. When that request succeeds it broadcasts a local
 * dynamic-message intent and returns the updated Member under K_MEMBER.
 */
package com.selvolor.family;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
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

public class MemberInfoActivity extends MemberBaseActivity {

	private View vwTouch;
	private Member mMember;
	private TextView tvPhone, tvName;
	private CheckBox cbFrt;
	private EditText etPhone;
	private Dialog mPhoneDg;

	@Override
	public void onCreate(@Nullable Bundle bundle) {
		isShowSave = true;
		super.onCreate(bundle);
		setContentView(R.layout.member_info);
		setTitle(R.string.member_info);
		setRight("保存");
		findViewById(R.id.ly_relation).setOnClickListener(this);
		findViewById(R.id.tv_finish).setOnClickListener(this);
		// The launching intent must carry a Member here; a missing one fails at the next setText.
		mMember = getIntent().getParcelableExtra(Member.K_MEMBER);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvName.setText(mMember.name);
		vwTouch = findViewById(R.id.vw_touch);
		findViewById(R.id.ly_phone).setVisibility(View.GONE);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvPhone.setText(mMember.phone);
		cbFrt = (CheckBox) findViewById(R.id.cb_frt);
		// cbFrt is still read on save, but with its row hidden the user cannot toggle it on this
		// screen.
		findViewById(R.id.ly_frt).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		vwTouch.setVisibility(View.GONE);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int request, int result, @Nullable Intent data) {
		super.onActivityResult(request, result, data);
		if (result == RESULT_OK && data != null) {
			switch (request) {
			case 2:
				tvName.setText(data.getStringExtra(Member.K_RELATION));
				break;
			case 11:
				tvPhone.setText(data.getStringExtra(Member.K_PHONE));
				break;
			}
		}
	}

	@Override
	public void doClick(View v) {
		String relation;
		switch (v.getId()) {
		case R.id.ly_relation:
			Intent intent = new Intent(this, MemberRelationActivity.class);
			// The member list is forwarded straight from this screen's own launching intent.
			intent.putExtra(Member.K_LIST, getIntent().getParcelableArrayListExtra(Member.K_LIST));
			intent.putExtra(Member.K_RELATION, tvName.getText().toString());
			startActivityForResult(intent, 2);
			break;
		case R.id.ly_phone:
			vwTouch.setVisibility(View.VISIBLE);
			MemberPhoneActivity.startActivity(this, tvPhone.getText().toString());
			break;
		case R.id.tv_right:
		case R.id.tv_finish:
			relation = tvName.getText().toString();
			if (relation.length() <= 0) {
				toast(R.string.member_relation_emp);
				return;
			}
			String phone = tvPhone.getText().toString();
			// phone comes from a TextView and is never null, so a member whose phone is null
			// always counts as changed and takes the update path.
			if (relation.equals(mMember.name) && phone.equals(mMember.phone)) {
				toast("与宝贝关系没有发生变化");
				// Passing true makes the first-contact request show its loading dialog and finish
				// the screen on success.
				setFirstContact(true);
				return;
			}
			// The update and the first-contact request go out together; the update's success
			// finishes this screen with its result.
			updateUserInfo(relation, phone);
			setFirstContact(false);
			break;
		case R.id.tv_ok:
			String inputPhone = etPhone.getText().toString();
			if (inputPhone.length() <= 0) {
				toast(R.string.member_phone_emp);
				return;
			}
			if (inputPhone.length() <= PHONE_LEN) {
				toast(R.string.member_phone_11);
				return;
			}
			mPhoneDg.dismiss();
			// The member's phone is overwritten at once, so the save check compares against the
			// newly typed number.
			mMember.phone = inputPhone;
			tvPhone.setText(inputPhone);
			break;
		case R.id.tv_cancel:
			mPhoneDg.dismiss();
			break;
		}
	}

	protected void setFirstContact(boolean noCall) {
		// Nothing is sent unless cbFrt is checked; with it unchecked, an unchanged save leaves the
		// screen open after the toast.
		if (cbFrt.isChecked()) {
			resetFirstContact(noCall);
		}
	}

	private void resetFirstContact(boolean noCall) {
		Log.d(TAG, "setFirstContact() uid=" + mMember.uid);
		JSONObject jObj = new JSONObject();
		jObj.put("customUid", mMember.uid);
		jObj.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
		// noCall doubles as the loading-dialog flag, so only the standalone request shows a
		// dialog.
		OkHttpManager.instance().postAsync(UrlConstant.SET_PRIMARY_CONTACT,
				jObj, new AbsCall("setFirstContact", R.string.member_set_fail,
				R.string.member_set_success, noCall) {
					@Override
					public void onResult(JSONObject data) {
						LocalBroadcastManager.getInstance(getApplicationContext())
								.sendBroadcast(new Intent(MemberBaseActivity.ACTION_MEMBER_ADD));
						// With a modify request in flight (false), its callback closes the screen with the result.
						if (noCall)
							finish();
					}
				});
	}

	private void showPhoneDialog() {
		if (mPhoneDg == null) {
			mPhoneDg = new Dialog(this);
			mPhoneDg.setContentView(R.layout.member_dg_phone);
			Window window = mPhoneDg.getWindow();
			if (window != null)
				window.setBackgroundDrawableResource(android.R.color.transparent);
			mPhoneDg.findViewById(R.id.tv_ok).setOnClickListener(this);
			mPhoneDg.findViewById(R.id.tv_cancel).setOnClickListener(this);
			etPhone = (EditText) mPhoneDg.findViewById(R.id.et_phone);
		}
		// The dialog opens pre-filled with the member's phone and the cursor at its end; a null
		// phone skips the cursor move.
		etPhone.setText(mMember.phone);
		if (mMember.phone != null) {
			etPhone.setSelection(mMember.phone.length());
		}
		mPhoneDg.show();
	}

	private void updateUserInfo(final String name, final String phone) {
		Log.d(TAG, "updateUserInfo() relation=" + name + ", number=" + phone);
		JSONObject jObj = new JSONObject();
		// customUid here is the signed-in user's uid, not mMember.uid, and the phone is not part
		// of the request body.
		jObj.put("customUid", DataManager.instance().getUserInfo().getUid());
		jObj.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
		jObj.put("relation", name);
		OkHttpManager.instance().postAsync(UrlConstant.MODIFY_CONTACT,
				jObj, new AbsCall("updateUserInfo", R.string.member_update_fail, R.string.member_update_success, true) {
					@Override
					public void onResult(JSONObject data) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ContentValues cv = new ContentValues();//发送本地动态消息
								cv.put("cl_msg_type", Integer.valueOf(5));
								Intent intent = new Intent("action.add.dyna.msg");
								intent.putExtra("k_cv", cv);
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

								toast(R.string.member_update_success);
								// The returned Member carries the new relation as its name and the
								// phone read at save time.
								mMember.name = name;
								mMember.phone = phone;
								Intent data = new Intent();
								data.putExtra(Member.K_MEMBER, mMember);
								setResult(RESULT_OK, data);
								finish();
							}
						});
					}
				});
	}
}
