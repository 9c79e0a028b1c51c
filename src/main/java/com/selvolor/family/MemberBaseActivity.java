/*
 * Shared base for the member screens. It defines the local broadcast actions and the phone length
 * limit they use, plus AbsCall, a network callback that drives the loading dialog and result
 * toasts.
 */
package com.selvolor.family;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.activity.ClickActivity;
import com.selvolor.entity.Result;

public abstract class MemberBaseActivity extends ClickActivity implements
		View.OnClickListener {

	public static final String ACTION_MEMBER_ADD = "action.add.member";
	protected static final String ACTION_MEMBER_CHANGED = "action.member.changed";
	protected static final String ACTION_RELATION_CHANGED = "action.relation.changed";

	/**
	 * Subclasses reject phone numbers whose length is at or below this value.
	 */
	protected static final int PHONE_LEN = 1;
	/**
	 * MemberInfoActivity sets this to true before calling super.onCreate.
	 */
	protected boolean isShowSave;

	/**
	 * As an inner class, AbsCall uses the enclosing activity's toast and load-dialog methods.
	 */
	public abstract class AbsCall implements com.selvolor.net.Callback {
		private static final int AC_LOAD_START = 0x00;
		private static final int AC_LOAD_ERROR = AC_LOAD_START + 1;
		private static final int AC_LOAD_HIDE = AC_LOAD_ERROR + 1;
		private int mFail, mSuccess;
		private String mMethod;
		private boolean isShowLoadDg;

		public abstract void onResult(JSONObject data);

		public AbsCall(String method, int fail, int success) {
			this(method, fail, success, false);
		}

		/**
		 * When enabled, the loading dialog is shown right here, so an AbsCall should be built just
		 * as its request is posted.
		 */
		public AbsCall(String method, int fail, int success, boolean isShow) {
			mFail = fail;
			mSuccess = success;
			mMethod = method + "() >> ";
			isShowLoadDg = isShow;
			showLoadDg(AC_LOAD_START);
		}

		@Override
		public void onResponse(Result res) {
			// A null result or any nonzero code closes the dialog without calling onResult and
			// shows the failure text; a failure text id of 0 means no toast.
			if (res == null || res.getResultCode() != 0) {
				showLoadDg(AC_LOAD_ERROR);
				if (mFail != 0) {
					toast(mFail);
				}
				return;
			}
			// On success, onResult runs first, then the dialog is hidden and the success text
			// shown.
			onResult(res.getData());
			showLoadDg(AC_LOAD_HIDE);
			if (mSuccess != 0) {
				toast(mSuccess);
			}
		}

		private void showLoadDg(int what) {
			if (isShowLoadDg) {
				switch (what) {
				case AC_LOAD_START:
					showLoadDialog();
					break;
				case AC_LOAD_ERROR:
				case AC_LOAD_HIDE:
					dismissLoadDialog();
					break;

				}
			}
		}

	}
}
