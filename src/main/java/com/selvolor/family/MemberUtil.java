/*
 * Keeps an in-memory list of family members for the current device and sends the whole list to the
 * rest of the app as a local broadcast. The constructor first fills the list from the member
 * content provider and broadcasts it. It then registers for dynamic-message broadcasts and
 * requests the server contact list. The server reply is merged into the same list, names are
 * written back to the provider, the device itself is added as a member and the list is broadcast
 * again. Static helpers download avatar files into app storage and pick an avatar image for a
 * view.
 */
package com.selvolor.family;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.selvolor.R;
import com.selvolor.chat.AliOssService;
import com.selvolor.chat.ChatSender;
import com.selvolor.entity.Device;
import com.selvolor.entity.IWatchColumn;
import com.selvolor.entity.Result;
import com.selvolor.entity.UrlConstant;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MemberUtil implements IWatchColumn {
    private static final String TAG = MemberUtil.class.getSimpleName();
    /**
     * Avatar URLs whose download is pending, shared by every instance. A second loadUserHead call
     * for a URL in this list returns at once instead of starting another download.
     */
    private static final ArrayList<String> mNameList = new ArrayList<>();


    /**
     * Options used by setHead when a picture URL is given: the def drawable shows while loading
     * and on failure, and Glide caches both original and transformed images on disk.
     */
    public static final RequestOptions mOptions = new RequestOptions()
            .placeholder(R.drawable.def)
            .error(R.drawable.def)
            .diskCacheStrategy(DiskCacheStrategy.ALL);
    /**
     * Shared by query, the server merge and loadMember. Entries are only appended or changed in
     * place and the list is never cleared, so rows read from the provider stay next to server
     * contacts.
     */
    private final ArrayList<Member> mMemberList = new ArrayList<>();
    private final Context mContext;

    public MemberUtil(Context context) {
        mContext = context;
        query();

        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mReceiver,
                        new IntentFilter("action.add.dyna.msg"));

        loadContactList();
    }

    /**
     * Must be called when the owner of this instance goes away. Otherwise the receiver stays
     * registered with LocalBroadcastManager, which keeps this instance and its context reachable.
     */
    public void destroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    /**
     * 监听动态消息，家人更新时重新加载联系人
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents that carry a ContentValues under k_cv are examined. A cl_msg_type of 5
            // re-runs the whole server fetch and merge; any other type is ignored.
            if (intent != null && intent.hasExtra("k_cv")) {
                ContentValues cv = intent.getParcelableExtra("k_cv");
                // 5:家人更新
                int msgType = cv.getAsInteger("cl_msg_type");
                if (msgType == 5) {
                    loadContactList();
                }
            }
        }
    };

    /**
     * Puts the list object itself in the k_list extra of action.load.member. Callers invoke this
     * only when the list is non-empty: after the provider load and after each server merge.
     */
    public void loadMember() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent("action.load.member")
                        .putExtra("k_list", mMemberList));
    }

    /**
     * 从服务器获取设备联系人数据列表
     */
    private void loadContactList() {
        // With no bound devices nothing is requested, and the list keeps only what query loaded.
        // Otherwise the request is keyed by the current device, not by each bound device.
        List<Device> devices = DataManager.instance().getDevices();
        if (devices.size() <= 0) {
            Log.e(TAG, "没有绑定的设备信息");
            return;
        }

        Log.d(TAG, "loadContactList() size=" + devices.size());

        JSONObject object = new JSONObject();
        object.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        OkHttpManager.instance().postAsync(UrlConstant.GET_CONTACTS_URL, object, new Callback() {
            @Override
            public void onResponse(Result result) {
                if (result != null && result.getResultCode() == 0) {
                    onResult(result.getData());
                }
            }

            private void onResult(JSONObject object) {
                JSONArray array = object.getJSONArray("contactList");
                for (int i = 0, size = array.size() - 1; i <= size; i++) {
                    JSONObject json = array.getJSONObject(i);
                    String uid = String.valueOf(json.getLong("customUid"));
                    String relation = json.getString("relation");
                    String head = json.getString("picture");

                    // A missing picture becomes the empty string, so it can still be compared with
                    // equals in the change check below, and loadUserHead skips it.
                    if (head == null) {
                        head = "";
                    }
                    // A download is requested for every contact's avatar, not only for new or
                    // changed ones; loadUserHead skips files already on disk.
                    loadUserHead(mContext, head, false);
                    // 更新本地数据库联系人数据
                    boolean needUpdate = false;
                    for (Member member : mMemberList) {
                        if (member.uid.equals(uid)) {
                            needUpdate = true;
                            // Owner is refreshed every time, so an owner flag change alone is
                            // picked up; the name is stored only when the name or head changed.
                            member.owner = json.getInteger("owner") == 1;
                            if (!relation.equals(member.name) || !head.equals(member.head)) {
                                member.name = relation;
                                member.head = head;
                                update(uid, relation);
                            }
                            break;
                        }
                    }

                    if (!needUpdate) {
                        Member member = new Member(uid, relation, head);
                        member.owner = (json.getInteger("owner") == 1);
                        mMemberList.add(member);
                        update(uid, relation);
                    }
                }

                // After the merge, the device itself is made a member, keyed by its device uid.
                // Its name and head always come from the current Device, overriding server or
                // provider values for that uid. Example: an empty contactList leaves the list
                // holding only this device entry, and that list is still broadcast.
                boolean findMySelf = false;
                Device currentDevice = DataManager.instance().getCurrentDevice();
                for (Member member : mMemberList) {
                    if (member.uid.equals(String.valueOf(currentDevice.getDeviceUid()))) {
                        findMySelf = true;
                        member.head = currentDevice.getDevPicture();
                        member.name = currentDevice.getDeviceName();
                        break;
                    }
                }
                if (!findMySelf) {
                    Member member = new Member();
                    member.uid = String.valueOf(currentDevice.getDeviceUid());
                    member.head = currentDevice.getDevPicture();
                    member.name = currentDevice.getDeviceName();
                    mMemberList.add(member);
                }
                if (mMemberList.size() >= 1) {
                    loadMember();
                }
            }
        });
    }

    /**
     * Keeps the provider row for uid in step with relation. It reads cl_name; if no name comes
     * back, it inserts a row with cl_suid and cl_name. If the name differs, only cl_name is
     * updated; if it is equal, nothing is written. The head is not stored here.
     */
    private void update(String uid, String relation) {
        ContentResolver resolver = mContext.getContentResolver();
        String sel = "cl_suid='" + uid + "'";
        Cursor cursor = resolver.query(URI_MEMBER, new String[]{"cl_name"}, sel, null, null);
        String name = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        if (name == null) {
            ContentValues values = new ContentValues();
            values.put("cl_suid", uid);
            values.put("cl_name", relation);
            resolver.insert(URI_MEMBER, values);
        } else if (!name.equals(relation)) {
            ContentValues values = new ContentValues();
            values.put("cl_name", relation);
            resolver.update(URI_MEMBER, values, sel, null);
        }
    }

    /**
     * Appends every provider row to the list as uid, name and head. Called once from the
     * constructor, before any server data arrives.
     */
    private void query() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(URI_MEMBER, new String[]{
                "cl_suid", "cl_name", "cl_head"
        }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Member member = new Member(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2));
                mMemberList.add(member);
                Log.d(TAG, member.toString());
            }
            cursor.close();
            if (mMemberList.size() >= 1) {
                loadMember();
            }
        }
    }

    /**
     * 阿里对象存储按头像名称下载头像，如果本地已存在则不再下载
     *
     * @param context 上下文
     * @param head    头像名称
     * @param refresh 是否强制刷新
     */
    public synchronized static void loadUserHead(final Context context,
                                                 final String head, boolean refresh) {
        if (!TextUtils.isEmpty(head)) {
            String dir = context.getFilesDir().getPath() + "/head/";
            // The file name is the last path segment of the URL, so a URL ending in /img/42.png is
            // saved as filesDir/head/42.png. Two URLs that end in the same segment share one file.
            final String key = Uri.parse(head).getLastPathSegment();   // head is the object's URL
            // A pending download for the same URL wins even when refresh is set, so a forced
            // refresh made during that download does nothing.
            if (mNameList.contains(head)) {
                return;
            }
            if (!refresh && new File(dir, key).exists()) {
                return;
            }
            mNameList.add(head);
            AliOssService.getInstance().getFile(null, key, dir + key, context,
                    true,
                    new ChatSender.UploadCallBack() {
                        @Override
                        public void onSuccess() {
                            // The URL is released on both success and error, so after a failed
                            // download the next call can try again.
                            mNameList.remove(head);
                        }

                        @Override
                        public void onError(int error_code, String msg) {
                            mNameList.remove(head);
                        }
                    });
        }
    }

    /**
     * 设置联系人头像
     *
     * @param context   上下文
     * @param imageView 显示头像的控件
     * @param uid       联系人编号
     * @param relation  与设备的关系，无图片时据此选择默认头像
     * @param picture   头像图片地址
     */
    public static void setHead(final Context context, ImageView imageView, String uid,
                               String relation,
                               String picture) {
        // The relation is compared against localized string resources; an empty or unmatched
        // relation keeps chat_head. Example: a relation equal to the mb_mm string selects
        // member_mama.
        int id = R.drawable.chat_head;
        if (!TextUtils.isEmpty(relation)) {
            if (context.getString(R.string.mb_bb).equals(relation)) {
                id = R.drawable.member_baba;
            } else if (context.getString(R.string.mb_mm).equals(relation)) {
                id = R.drawable.member_mama;
            } else if (context.getString(R.string.mb_yy).equals(relation)) {
                id = R.drawable.member_yeye;
            } else if (context.getString(R.string.mb_nn).equals(relation)) {
                id = R.drawable.member_nainai;
            } else if (context.getString(R.string.mb_ly).equals(relation)) {
                id = R.drawable.member_waigong;
            } else if (context.getString(R.string.mb_ll).equals(relation)) {
                id = R.drawable.member_waipo;
            }
        }
        // The relation drawable is used only when there is no picture. With a picture, Glide loads
        // it, and mOptions shows def, not the relation drawable, while loading or on error.
        if (TextUtils.isEmpty(picture)) {
            imageView.setImageResource(id);
        } else {
            Glide.with(context)
                    .load(picture)
                    .apply(mOptions)
                    .into(imageView);
        }
    }
}
