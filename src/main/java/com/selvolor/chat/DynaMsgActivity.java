/*
 * Screen that lists dynamic messages, newest first, grouped under date headers, with an adapter
 * that shares mMsgList. mReceiver takes the values that DynaMsg.insert broadcasts, keeps only
 * those for the current user and device, skips ids already listed, and puts each new message at
 * the top. setStatus switches between the empty text and the more label based on list size.
 */
package com.selvolor.chat;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selvolor.family.MemberBaseActivity;
import com.selvolor.net.DataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*<pre>
* 动 态
* 
*/
public class DynaMsgActivity extends MemberBaseActivity {

	/**
	 * The adapter reads this list directly, so every change here must be followed by
	 * notifyDataSetChanged.
	 */
	private List<DynaMsg> mMsgList = new ArrayList<DynaMsg>();
	private DynaAdapter mAdapter;
	private TextView tvNull, tvMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void doClick(View v) {
		// Uses the time of the last, oldest item as the cutoff for loading older messages, so the
		// list must not be empty here.
		loadDynaMsg(mMsgList.get(mMsgList.size() - 1).time);
	}

	/**
	 * 动态消息
	 * @param time
	 */
	private void loadDynaMsg(long time) {
	}

	/** 动态消息 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent == null || !intent.hasExtra("k_cv")) {
					return;
				}
				ContentValues values = intent.getParcelableExtra("k_cv");
				String tuid = String.valueOf(DataManager.instance().getCurrentDevice().getDeviceUid());
				String suid = String.valueOf(DataManager.instance().getUserInfo().getUid());
				tuid = TextUtils.isEmpty(tuid) ? "" : tuid;
				suid = TextUtils.isEmpty(suid) ? "" : suid;
				// insert stores sUid and dUid as strings, so string equals matches only values for
				// the current user and device.
				if (!tuid.equals(values.get("cl_tuid")) || !suid.equals(values.get("cl_suid"))) {
					return;
				}

				/** 同一条消息 */
				String id = values.getAsString("cl_msg_id");
				for (DynaMsg msg : mMsgList) {
					// Only message rows with an id are checked; header rows are skipped.
					if (msg.layout == 0 && !TextUtils.isEmpty(msg.id) && msg.id.equals(id)) {
						return;
					}
				}

				long time = values.getAsLong("cl_last_modify");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
				if (mMsgList.size() >= 1) {
					/** 当前第一条消息时间 */
					long firstTime = mMsgList.get(0).time;
					// Index 0 is the header of the newest day; if the new message falls on the
					// same day, it goes at index 1, right below that header.
					if (sdf.format(new Date(time)).equals(sdf.format(new Date(firstTime)))) {
						/** 日期相同 */
						mMsgList.add(1, DynaMsg.toDynaMsg(values));
						mAdapter.notifyDataSetChanged();
						setStatus();
						return;
					}
				}
				/** 新日期 */
				DynaMsg msg = new DynaMsg();
				// Otherwise a new header goes at index 0, with the message below it at index 1.
				msg.layout = 1;
				msg.time = time;
				mMsgList.add(0, msg);
				mMsgList.add(1, DynaMsg.toDynaMsg(values));
				mAdapter.notifyDataSetChanged();
				setStatus();
			} catch (Exception e) {
				// Any failure, such as no current device, is logged and the broadcast is dropped.
				e.printStackTrace();
			}
		}
	};

	private void setStatus() {
		// A non-empty list hides the empty text and shows the more label; an empty one does the
		// reverse.
		if (mMsgList.size() >= 1) {
			tvNull.setVisibility(View.GONE);
			tvMore.setVisibility(View.VISIBLE);
		} else {
			tvNull.setVisibility(View.VISIBLE);
			tvMore.setVisibility(View.GONE);
		}
	}

	/** 添加测试数据 */
	private void addTestData() {
		if (mMsgList.size() > 0) {
			/** 有数据 */
			return;
		} else {

			/** layout: 0:用户消息记录 | 1:日期标签 */
			DynaMsg msg = null;

			msg = new DynaMsg();
			msg.layout = 1;
			msg.time = System.currentTimeMillis();
			mMsgList.add(msg);

			msg = new DynaMsg();
			msg.time = System.currentTimeMillis();
			msg.type = DynaMsg.TYPE_SMS;
			msg.msg = "10010\n【中国联通】温馨提示:截止01月07日24时,您的话费余额已不足,请及时充值,避免影响您日常...";
			mMsgList.add(msg);

			msg = new DynaMsg();
			// 50 × 30000 ms is 25 minutes after now.
			msg.time = System.currentTimeMillis() + 50 * 30000;
			msg.type = DynaMsg.TYPE_POS;
			msg.msg = "宝贝已到达学校";
			mMsgList.add(msg);

			/** 两天前消息 */
			long time = System.currentTimeMillis() - 48 * 3600000L;
			msg = new DynaMsg();
			msg.layout = 1;
			msg.time = time;
			mMsgList.add(msg);

			msg = new DynaMsg();
			msg.time = time;
			msg.type = DynaMsg.TYPE_BAT;
			msg.msg = "手表电量剩余20%";
			mMsgList.add(msg);

			msg = new DynaMsg();
			msg.time = time + 20 * 60000;
			msg.type = DynaMsg.TYPE_SET;
			msg.msg = "手表设置有变更";
			mMsgList.add(msg);

			msg = new DynaMsg();
			msg.time = time + 54 * 60000;
			msg.type = DynaMsg.TYPE_CON;
			msg.msg = "小明爸爸成为新管理员";
			mMsgList.add(msg);

			mAdapter.notifyDataSetChanged();
		}
	}
}
