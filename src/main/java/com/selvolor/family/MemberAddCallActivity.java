/*
 * Form for adding a call-only contact. The relation is picked in MemberRelationActivity and comes
 * back under request code 2, while a phone result arrives under request code 11. On finish it
 * checks both fields and posts deviceUid, number and relation to the add-contact URL. On success
 * it broadcasts ACTION_MEMBER_ADD and returns a new Member with LEVEL_CALL to its caller.
 * ACTION_MEMBER_CHANGED broadcasts keep the member list current, and the list is forwarded to the
 * relation screen.
 */
package com.selvolor.family;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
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

import java.util.ArrayList;

public class MemberAddCallActivity extends MemberBaseActivity {

	/**
	 * vwTouch is made visible just before the phone screen opens and is hidden again in onResume.
	 */
	private View vwTouch;
	private TextView tvPhone, tvName;
	private EditText etPhone;
	private Dialog mPhoneDg;
	private ArrayList<Member> mMemberList = new ArrayList<Member>();

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast carries the new member list.
			mMemberList = intent.getParcelableArrayListExtra(Member.K_LIST);
		}
	};

	@Override
	public void onCreate(@Nullable Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.member_add_call);
		setTitle(R.string.member_add_call);
		findViewById(R.id.tv_finish).setOnClickListener(this);
		findViewById(R.id.ly_relation).setOnClickListener(this);
		findViewById(R.id.ly_phone).setOnClickListener(this);
		vwTouch = findViewById(R.id.vw_touch);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvName = (TextView) findViewById(R.id.tv_name);
		// Starts blank, so finishing without picking a relation hits the empty check.
		tvName.setText(null);
		mMemberList = getIntent().getParcelableArrayListExtra(Member.K_LIST);
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter(MemberBaseActivity.ACTION_MEMBER_CHANGED));
	}

	@Override
	protected void onResume() {
		vwTouch.setVisibility(View.GONE);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int request, int result, @Nullable Intent data) {
		super.onActivityResult(request, result, data);
		// A cancelled result or null data leaves both fields as they were.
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
		switch (v.getId()) {
		case R.id.ly_relation:
			Intent intent = new Intent(this, MemberRelationActivity.class);
			// The current relation and the member list go to the relation screen under K_RELATION
			// and K_LIST.
			intent.putExtra(Member.K_RELATION, tvName.getText().toString());
			intent.putExtra(Member.K_LIST, mMemberList);
			startActivityForResult(intent, 2);
			break;
		case R.id.ly_phone:
			vwTouch.setVisibility(View.VISIBLE);
			MemberPhoneActivity.startActivity(this, tvPhone.getText().toString());
			break;
		case R.id.tv_finish:
			String relation = tvName.getText().toString();
			// Checks run in order: relation, then empty phone, then length. A phone must be longer
			// than PHONE_LEN (1), so "5" is rejected and "58" passes.
			if (relation.length() <= 0) {
				toast(R.string.member_relation_emp);
				return;
			}

			String phone = tvPhone.getText().toString();
			if (phone.length() <= 0) {
				toast(R.string.member_phone_emp);
				return;
			}
			if (phone.length() <= PHONE_LEN) {
				toast(R.string.member_phone_11);
				return;
			}
			addCallMember(relation, phone);
			break;
		// tv_ok and tv_cancel belong to the phone dialog, which registers this activity as their
		// listener. The typed number is checked like the form's phone before it fills tvPhone.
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
			tvPhone.setText(inputPhone);
			break;
		case R.id.tv_cancel:
			mPhoneDg.dismiss();
			break;
		}
	}

	private void showPhoneDialog() {
		// The dialog and etPhone are built once, on first show, and reused afterwards.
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
		mPhoneDg.show();
	}

	/**
	 * The AbsCall is created with its loading flag on, so the dialog appears before the post
	 * starts. AbsCall later hides it and shows the success or failure text.
	 */
	private void addCallMember(final String relation, final String number) {
		Log.d(TAG, "addCallMember() relation=" + relation + ", number=" + number);
		JSONObject jObj = new JSONObject();
		jObj.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
		jObj.put("number", number);
		jObj.put("relation", relation);
		OkHttpManager.instance().postAsync(UrlConstant.ADD_CALL_CONTACT,
				jObj, new AbsCall("addCallMember", R.string.member_add_fail, R.string.member_add_success, true) {
					@Override
					public void onResult(JSONObject data) {
						LocalBroadcastManager.getInstance(getApplicationContext())
								.sendBroadcast(new Intent(MemberBaseActivity.ACTION_MEMBER_ADD));
						// customUid in the response becomes the new member's uid.
						final String uid = data.getString("customUid");
						// The result is set and the screen finished on the UI thread. The returned
						// Member has no head.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Member mem = new Member();
								mem.uid = uid;
								mem.name = relation;
								mem.phone = number;
								mem.level = Member.LEVEL_CALL;
								Intent intent = new Intent();
								intent.putExtra(Member.K_MEMBER, mem);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
					}
				});
	}
}
