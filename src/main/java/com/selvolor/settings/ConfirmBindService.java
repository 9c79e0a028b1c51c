/*
 * Takes bind-request details from intent extras on the IntentService worker thread and routes them
 * by the application's app count. When the count is at least one, it opens ConfirmBindActivity
 * with the same five extras. Otherwise it copies them into a BindRequest and hands that to
 * DataManager for storage.
 */
package com.selvolor.settings;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.selvolor.MyApplication;
import com.selvolor.entity.BindRequest;
import com.selvolor.net.DataManager;

public class ConfirmBindService extends IntentService {
	
	private final String TAG = ConfirmBindService.class.getSimpleName();

	public ConfirmBindService() {
		super("ConfirmBindService");
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		Log.d(TAG, " onHandleIntent " + intent);
		if (intent == null) {
			return;
		}
		Log.d(TAG, " getAppCount = "+ ((MyApplication)getApplication()).getAppCount());
		String customName = intent.getStringExtra("customName");
		long customUid = intent.getLongExtra("customUid", 0L);
		String deviceName = intent.getStringExtra("deviceName");
		long deviceUid = intent.getLongExtra("deviceUid", 0L);
		// A missing timeStamp becomes -1, while both missing uids become 0 and missing names
		// become null.
		long timeStamp = intent.getLongExtra("timeStamp", -1);

		// A count of zero stores the request; any count of one or more shows the confirmation
		// screen now.
		if (((MyApplication)getApplication()).getAppCount() >= 1) {
			startActivity(new Intent(this, ConfirmBindActivity.class)
					.putExtra("customName", customName)
					.putExtra("customUid", customUid)
					.putExtra("deviceName", deviceName)
					.putExtra("deviceUid", deviceUid)
					.putExtra("timeStamp", timeStamp)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));	// 在非activity启动时必须添加new task
		} else {	// 退到后台时，后续的bindRequest都会被存起来
			BindRequest request = new BindRequest();
			request.customName = customName;
			request.customUid = customUid;
			request.deviceName = deviceName;
			request.deviceUid = deviceUid;
			request.timeStamp = timeStamp;
			DataManager.instance().storeBindRequest(request);
		}
	}
}
