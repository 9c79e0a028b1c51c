/*
 * Entry screen for adding a member. It keeps the member list passed in under K_LIST and replaces
 * it whenever an ACTION_MEMBER_CHANGED local broadcast arrives. It hands the latest copy to
 * MemberAddCallActivity, while a scan opens MemberQrCodeActivity. A successful result from either
 * child closes this screen.
 */
package com.selvolor.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.tools.ToastUtils;

import java.util.ArrayList;

public class MemberAddActivity extends MemberBaseActivity {

	private ArrayList<Member> mMemberList = new ArrayList<Member>();

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast carries the new member list.
			mMemberList = intent.getParcelableArrayListExtra(
					Member.K_LIST);
		}
	};

	@Override
	public void onCreate(@Nullable Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.member_add);
		setTitle(R.string.member_add_title);
		findViewById(R.id.tv_scan).setOnClickListener(this);
		// Only admins get a click listener on the call-contact row; for others the row does
		// nothing and its label is greyed.
		boolean isAdmin = getIntent().getBooleanExtra(Member.K_ADMIN, false);
		if (isAdmin) {
			findViewById(R.id.ly_call).setOnClickListener(this);
		} else {
			((TextView) findViewById(R.id.tv_admin)).setTextColor(0xff828282);
		}
		mMemberList = getIntent().getParcelableArrayListExtra(Member.K_LIST);
		// Registered here and unregistered in onDestroy, so list updates reach this screen for its
		// whole life.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter(MemberBaseActivity.ACTION_MEMBER_CHANGED));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.tv_scan:
			startActivityForResult(new Intent(this, MemberQrCodeActivity.class), 1);
			break;
		case R.id.ly_call:
			// The count comes from the launching intent and defaults to 0; at 50 or more a toast
			// blocks adding, e.g. 49 proceeds and 50 stops.
			int count = getIntent().getIntExtra(Member.K_NUM, 0);
			if (count >= 50) {
				ToastUtils.showLongToast(R.string.max_call);
				return;
			}

			Intent intent = new Intent(this, MemberAddCallActivity.class);
			intent.putExtra(Member.K_LIST, mMemberList);
			startActivityForResult(intent, 2);
			break;
		}
	};

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (result == RESULT_OK) {
			switch (request) {
			case 1:
				finish();
				break;
			case 2:
				// Relays the child's data, which carries the new Member under K_MEMBER, to this
				// screen's caller.
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		}
	}

}
