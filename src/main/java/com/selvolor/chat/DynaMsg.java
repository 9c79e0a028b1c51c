/*
 * Represents one dynamic message and maps it to the URI_DYNA_MSG content provider columns. insert
 * stores a record, broadcasts the same values locally under action.add.dyna.msg with key k_cv, and
 * updates unread counts; toDynaMsg rebuilds a record from such values. queryMsgList appends a page
 * of newest-first messages and adds date header rows (layout 1) for days not yet in the list.
 * querySMSMsgList loads bill messages, and clearList deletes a device's chat, unread and search
 * data, then stops ChatService.
 */
package com.selvolor.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selvolor.entity.Device;
import com.selvolor.entity.IWatchColumn;
import com.selvolor.net.DataManager;
import com.selvolor.tools.UNReadUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DynaMsg implements IWatchColumn {
	/** 短信 */
	public static final int TYPE_SMS = 1;
	/** 定位信息 */
	public static final int TYPE_POS = 2;
	/** 电量报警 */
	public static final int TYPE_BAT = 3;
	/** 设置变更 */
	public static final int TYPE_SET = 4;
	/** 联系人变更 */
	public static final int TYPE_CON = 5;
	/** SOS */
	public static final int TYPE_SOS = 6;
	/** 安全传送 */
	public static final int TYPE_SAFE = 7;

	/** 账单消息 */
	public static final int TYPE_BILL_SMS = 8*111;
	
	/**
	 * Page size for queryMsgList: it counts message rows only, not date headers.
	 */
	public static final int MAX_NUM = 20;
	
	public String id;
	/** 生成时间 */
	public long time;

	public int type;
	/** 发件人 */
	public String sUid;
	public String dUid;

	/**
	 * 0 is a message row and 1 is a date header; queryMsgList and the adapter's view type use
	 * these values.
	 */
	public int layout;
	/** 消息内容 */
	public String msg;

	/**
	 * 保存到数据库
	 * 
	 * @param context
	 */
	public void insert(Context context) {
		ContentValues values = new ContentValues();
		values.put("cl_msg_id", id);
		values.put("cl_msg_type", type);
		values.put("cl_msg_body", msg);
		values.put("cl_last_modify", time);
		values.put("cl_suid", sUid);
		values.put("cl_tuid", dUid);
		// The stored values are also broadcast, so receivers can rebuild the record with toDynaMsg
		// without reading the database.
		context.getContentResolver().insert(URI_DYNA_MSG, values);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("action.add.dyna.msg").putExtra("k_cv", values));
		// 更新未读消息
		UNReadUtil.setUNReadMsg(sUid, dUid, 2, 2);
	}

	public static DynaMsg toDynaMsg(ContentValues values) {
		DynaMsg msg = new DynaMsg();
		msg.id = values.getAsString("cl_msg_id");
		// cl_msg_type and cl_last_modify must be present, because the boxed results are unboxed
		// into int and long fields.
		msg.type = values.getAsInteger("cl_msg_type");
		msg.msg = values.getAsString("cl_msg_body");
		msg.time = values.getAsLong("cl_last_modify");
		msg.sUid = values.getAsString("cl_suid");
		msg.dUid = values.getAsString("cl_tuid");
		return msg;
	}

	public String toString() {
		return "sUid=" + sUid + ", tUid=" + dUid + ", type=" + type + ", msg=" + msg;
	}

	/**
	 *查询消息记录 
	 */
	public static int queryMsgList(Context context, List<DynaMsg> list, String suid, String tuid, long time) {
		// A time of 1 or more limits the query to messages strictly older than it, for paging back
		// from the oldest row shown; 0 loads from the newest.
		String selection = time >= 1 ? "cl_suid=? and cl_tuid=? and cl_last_modify < "
				+ time : "cl_suid=? and cl_tuid=?";
		final String[] cols = { "cl_msg_id", "cl_msg_type", "cl_msg_body", "cl_msg_Read", "cl_last_modify" };
		Cursor cursor = context.getContentResolver().query(URI_DYNA_MSG, cols, selection, new String[] { suid, tuid },
				"cl_last_modify desc");
		if (cursor == null) {
			return 0;
		}
		// Collects the days that already have a header, so a page that continues a day from the
		// last page does not repeat its header.
		ArrayList<String> timeList = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		for (DynaMsg msg : list) {
			if (msg.layout == 1) {
				timeList.add(sdf.format(new Date(msg.time)));
			}
		}
		int num = 0;
		// Only message rows count toward MAX_NUM, so a page of 20 messages covering three new days
		// adds 23 items and returns 20.
		while (cursor.moveToNext() && num < MAX_NUM) {
			long msgTime = cursor.getLong(4);
			String sdfTime = sdf.format(new Date(msgTime));
			// Rows come newest first, so each day's header goes just before that day's newest
			// message.
			if (!timeList.contains(sdfTime)) {
				timeList.add(sdfTime);
				DynaMsg msg = new DynaMsg();
				msg.layout = 1;
				msg.time = msgTime;
				list.add(msg);
			}
			// The message row keeps layout 0; sUid and dUid are left unset.
			DynaMsg msg = new DynaMsg();
			msg.msg = cursor.getString(2);
			msg.type = cursor.getInt(1);
			msg.id = cursor.getString(0);
			msg.time = msgTime;
			list.add(msg);
			num++;
			Log.d("Dyna",msg.toString());
		}
		cursor.close();
		return num;
	}
	
	/**
	 * 	查询短信记录
	 * */
	public static int querySMSMsgList(Context context, List<DynaMsg> list, String suid, String tuid) {
		// Unlike queryMsgList, this query has no page limit and adds no date headers; it keeps
		// only TYPE_BILL_SMS rows.
		final String[] cols = { "cl_msg_body", "cl_msg_Read", "cl_last_modify" };
		Cursor cursor = context.getContentResolver().query(URI_DYNA_MSG, cols, 
				"cl_suid=? and cl_tuid=? and cl_msg_type= " + TYPE_BILL_SMS, 
				new String[] { suid, tuid },
				"cl_last_modify desc");
		if (cursor == null) {
			return 0;
		}
		int num = 0;
		while (cursor.moveToNext()) {
			long msgTime = cursor.getLong(2);
			DynaMsg msg = new DynaMsg();
			msg.msg = cursor.getString(0);
			msg.time = msgTime;
			list.add(msg);
			num++;
		}
		cursor.close();
		return num;
	}

	public static void clearList(Context ctx) {
		// Clears data for the device that DataManager currently holds.
		clearList(ctx, DataManager.instance().getCurrentDevice());
	}

	/** 清除记录 */
	public static void clearList(Context ctx, Device device) {
		// Ids are turned into strings to serve as selection arguments.
		String uid = String.valueOf(DataManager.instance().getUserInfo().getUid());
		String duid = String.valueOf(device.getDeviceUid());
		String duidGroup = device.getDeviceGid();
		ContentResolver cr = ctx.getContentResolver();

		/** 清除单聊 */
		cr.delete(URI_CHAT_SINGLE, "cl_suid=? and cl_tuid=?", new String[]{uid, duid});

		/** 清除群聊 */
		cr.delete(URI_CHAT_GROUP, "cl_jid=? or cl_jid=?", new String[]{duid, duidGroup});

		/** 清除未读消息 */
		cr.delete(URI_UNREAD_MSG, "cl_suid=? and cl_tuid=?", new String[]{uid, duid});

		/** 搜索关键字 */
		cr.delete(URI_SEARCH_KEY, "cl_suid=? and cl_dev_uid=?", new String[]{uid, duid});

		// Stops ChatService once the rows are deleted.
		ctx.stopService(new Intent(ctx, ChatService.class));
	}
}
