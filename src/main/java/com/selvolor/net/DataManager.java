/*
 * Process-wide singleton for account and device state. It keeps the device list, persisted through
 * SPUtils, and the current device, whose uid is stored under "select" in the "select_device"
 * preferences. User info is stored as JSON in "SelvoLorInfo". Changes to the list go through
 * updateDevice, which persists the list, re-picks the current device, sends the
 * "update_devices_action" local broadcast and calls the registered listeners in that order. It
 * also holds bind requests and watch settings in memory and prunes a stored contact when the
 * server no longer lists it.
 */
package com.selvolor.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.MyApplication;
import com.selvolor.entity.BindRequest;
import com.selvolor.entity.Constants;
import com.selvolor.entity.Device;
import com.selvolor.entity.HabitData;
import com.selvolor.entity.Result;
import com.selvolor.entity.UserInfo;
import com.selvolor.entity.WatchSet;
import com.selvolor.tools.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class DataManager {
    /**
     * Created lazily by whichever instance overload runs first; that call decides which Context
     * the device list is loaded from.
     */
    private static DataManager mDataManager;
    private final  String      TAG = DataManager.class.getSimpleName();

    /**
     * setDevices replaces this reference with the caller's list, so the list getDevices returns is
     * the live one.
     */
    private List<Device>        mDevices    = new ArrayList<>();
    /**
     * getCurrentDevice treats a uid below 1 as "no device chosen" and re-picks.
     */
    private Device              mCurrentDevice = new Device();
    /**
     * Filled only by storeBindRequest; nothing here clears it.
     */
    List<BindRequest> mBindRequestList = new ArrayList<>();

    private DataManager() {
        mDevices.addAll(SPUtils.getInstance().getList(MyApplication.getInstance()));
    }

    private DataManager(Context context) {
        mDevices.addAll(SPUtils.getInstance().getList(context));
    }

    public static DataManager instance() {
        // The null check runs both outside and inside the lock, so concurrent first calls still
        // create a single instance.
        if (mDataManager == null) {
            synchronized (DataManager.class) {
                if (mDataManager == null) {
                    mDataManager = new DataManager();
                }
            }
        }
        return mDataManager;
    }

    /**
     * The context matters only on first creation; later calls return the existing instance and
     * ignore it.
     */
    public static DataManager instance(Context context) {
        if (mDataManager == null) {
            synchronized (DataManager.class) {
                if (mDataManager == null) {
                    mDataManager = new DataManager(context);
                }
            }
        }
        return mDataManager;
    }

    public UserInfo getUserInfo() {
        String userInfoString = MyApplication.getInstance().getSharedPreferences("SelvoLorInfo", Context.MODE_PRIVATE).getString("userInfo", "");
        // An empty or missing "userInfo" string yields a fresh UserInfo instead of parsing.
        if (!TextUtils.isEmpty(userInfoString))
            return JSON.parseObject(userInfoString, UserInfo.class);
        else
            return new UserInfo();
    }

    public UserInfo getUserInfo(Context context) {
        String userInfoString = context.getSharedPreferences("SelvoLorInfo", Context.MODE_PRIVATE).getString("userInfo", "");
        if (!TextUtils.isEmpty(userInfoString))
            return JSON.parseObject(userInfoString, UserInfo.class);
        else
            return new UserInfo();
    }


    public Device getCurrentDevice() {
        // Lazily re-selects, e.g. after setCurrentDevice(null) left an empty Device whose uid is
        // below 1.
        if (mCurrentDevice.getDeviceUid() < 1)
            mCurrentDevice = getSelectedDevice();
        return mCurrentDevice;
    }

    public void setCurrentDevice(Device device) {
        if(device != null){
            // Habit data is cleared only when a different device, by equals, is chosen.
            if(!device.equals(mCurrentDevice)){
                HabitData.getInstance().clearData();
            }
            List<Device> list = getDevices();
            int p = -1;
            for(int i=0; i<list.size(); i++){
                if(list.get(i).getDeviceUid() == device.getDeviceUid()){
                    p = i;
                    break;
                }
            }
            // If no device with that uid is in the list, p stays -1 and the list is neither
            // replaced nor persisted, but the device still becomes current. When it is found,
            // updateDevice and the notification below both run, so listeners are told twice.
            if(p >= 0){
                list.set(p,device);
                // the choice is stored first, so updateDevice re-picks this device, not the old one
                MyApplication.getInstance().getSharedPreferences("select_device", Context.MODE_PRIVATE)
                        .edit().putLong("select", device.getDeviceUid()).apply();
                setDevices(list);
            }
            mCurrentDevice = device;
        }else{
            // Removes the current device. updateDevice, through setDevices, picks a replacement,
            // but the next line overwrites it with an empty Device, and its uid is what gets
            // stored as the selection.
            List<Device> list = getDevices();
            if(list.size() > 0 && list.contains(mCurrentDevice))
                list.remove(mCurrentDevice);
            setDevices(list);
            mCurrentDevice = new Device();
        }

        MyApplication.getInstance()
                .getSharedPreferences("select_device", Context.MODE_PRIVATE)
                .edit()
                .putLong("select", mCurrentDevice.getDeviceUid())
                .apply();

        onDeviceChanged(mCurrentDevice);
    }

    public Device getDeviceByUid(long deviceUid) {
        // Linear search by uid; returns null when nothing matches.
        for (Device device : mDevices) {
            if (device.getDeviceUid() == deviceUid) {
                return device;
            }
        }
        return null;
    }

    /**
     * Returns the existing device for the uid or appends a new one holding only the uid; it
     * neither persists nor notifies.
     */
    public Device addDeviceByUid(long deviceUid) {
        for (Device device : mDevices) {
            if (device.getDeviceUid() == deviceUid) {
                return device;
            }
        }
        Device device = new Device();
        device.setDeviceUid(deviceUid);
        mDevices.add(device);
        return device;
    }

    public void removeDevice(long deviceUid) {
        Device device = getDeviceByUid(deviceUid);
        // An unknown uid is only logged, with no persistence or notification.
        if (device == null) {
            Log.i(TAG, "mDevices no this device");
            return;
        }
        removeDevice(device);
    }

    public void removeDevice(Device dev) {
        mDevices.remove(dev);
        updateDevice();
    }

    /**
     * Order matters: the list is saved before the selection is re-read, and listeners are called
     * last, with the freshly picked device.
     */
    private void updateDevice() {
        SPUtils.getInstance().putList(MyApplication.getInstance(), mDevices);
        mCurrentDevice = getSelectedDevice();
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent("update_devices_action"));
        onDeviceChanged(getCurrentDevice());
    }

    public List<Device> getDevices() {
        // Reloads from storage whenever the in-memory list is empty.
        if(mDevices == null || mDevices.size() < 1){
            mDevices.addAll(SPUtils.getInstance().getList(MyApplication.getInstance()));
        }
        return mDevices;
    }

    public void setDevices(List<Device> devices) {
        // Null becomes an empty list; otherwise the caller's list object becomes the stored list,
        // and later changes to it are seen here.
        if(devices == null)
            mDevices = new ArrayList<>();
        else
            mDevices = devices;
        updateDevice();
    }

    public void storeUserInfo(UserInfo userInfo) {
        MyApplication.getInstance().
                getSharedPreferences("SelvoLorInfo", Context.MODE_PRIVATE).
                edit().
                putString("userInfo", JSON.toJSONString(userInfo)).
                apply();
    }

    public void logout() {
        logout(false);
    }

    /**
     * 注销
     *
     * @param loginInAnotherDevice 是否在其他设备登陆
     */
    public void logout(boolean loginInAnotherDevice) {
        logout(loginInAnotherDevice, true);
    }

    /**
     * Read-modify-write of the stored user info: clears the login flag, blanks the token only when
     * clearToken is true, records the other-device flag and writes it back.
     */
    public void logout(boolean loginInAnotherDevice, boolean clearToken) {
        UserInfo userInfo = getUserInfo();
        userInfo.setLogin(false);
        if (clearToken)
            userInfo.setAccessToken("");
        userInfo.setLoginInOtherDevice(loginInAnotherDevice);
        storeUserInfo(userInfo);
    }

    public void login() {
        UserInfo userInfo = getUserInfo();
        userInfo.setLogin(true);
        storeUserInfo(userInfo);
    }

    private WatchSet mWatchSet;

    public WatchSet getmWatchSet() {
        return mWatchSet;
    }

    public void setmWatchSet(WatchSet mWatchSet) {
        this.mWatchSet = mWatchSet;
    }

    private boolean isRead;

    public void storeBindRequest(BindRequest bindRequest){
        mBindRequestList.add(bindRequest);
    }

    public List<BindRequest> getBindRequestList(){
        return mBindRequestList;
    }

    /**
     * Asks the server for the device's contacts and clears the saved "jianting" contact from the
     * preferences file named after deviceUid when its uid is no longer listed. An empty deviceUid
     * sends nothing.
     */
    public void refreshContact(final Context context, final String deviceUid){
        if(TextUtils.isEmpty(deviceUid)) return;
        JSONObject params = new JSONObject();
        params.put("deviceUid", deviceUid);
        OkHttpManager.instance().postAsync(Constants.GET_CONTACTS_URL, params, new Callback() {
            @Override
            public void onResponse(Result result) {
                if (result == null) {
                    Log.e(TAG, "result == null");
                    return;
                }
                Log.d(TAG, "onResponse() result.getMessage = " + result.getMessage());
                Log.d(TAG, "onResponse() result.getResultCode = " + result.getResultCode());

                // Any non-zero result code is ignored.
                if (result.getResultCode() != 0) {
                    return;
                }
                try {
                    JSONObject jsonObject = result.getData();
                    JSONArray jsonArray = jsonObject.getJSONArray("contactList");

                    SharedPreferences sharedPreferences = context.getSharedPreferences(deviceUid, Context.MODE_PRIVATE);
                    String uid = sharedPreferences.getString("jianting_uid", "");
                    // Nothing is stored for this device, so there is nothing to check.
                    if(TextUtils.isEmpty(uid)) return;
                    // true while the stored uid is not found among the contacts
                    boolean uidMissing = true;

                    // Example: stored uid "A" with contacts whose customUid values are "B" and "C"
                    // leaves uidMissing true, so the saved name, phone and uid are removed.
                    for(int i = 0; i <= jsonArray.size()-1; i++){
                        if(jsonArray.getJSONObject(i).getString("customUid").equals(uid)) {
                            uidMissing = false;
                            break;
                        }
                    }

                    if(uidMissing){
                        sharedPreferences.edit().remove("jianting_name")
                                .remove("jianting_phone")
                                .remove("jianting_uid").apply();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    /**
     * Returns the device whose uid matches the saved "select" value, which defaults to 0. Failing
     * that it returns the first device in the list, and an empty Device when the list is empty.
     */
    private Device getSelectedDevice() {
        long id = MyApplication.getInstance()
                .getSharedPreferences("select_device", Context.MODE_PRIVATE)
                .getLong("select", 0);
        boolean isHas = false;
        int j = 0;
        for (int i = 0; i < mDevices.size(); i++) {
            if (id == mDevices.get(i).getDeviceUid()) {
                isHas = true;
                j = i;
                break;
            }
        }
        if (isHas)
            return mDevices.get(j);

        if (mDevices.size() > 0) {
            return mDevices.get(0);
        }
        return new Device();
    }

    public interface OnDeviceChangedListener {
        void onChanged(Device device);
    }

    private final List<OnDeviceChangedListener> mListenerList = new ArrayList<>();

    /**
     * Null and duplicate registrations are ignored.
     */
    public synchronized void addOnDeviceChangedListener(OnDeviceChangedListener listener) {
        if (listener != null && !mListenerList.contains(listener)) {
            mListenerList.add(listener);
        }
    }

    public synchronized void removeOnDeviceChangedListener(OnDeviceChangedListener listener) {
        if (listener != null) {
            mListenerList.remove(listener);
        }
    }

    /**
     * Listeners are called in registration order on the calling thread.
     */
    private void onDeviceChanged(Device device) {
        Log.i(TAG, "onDeviceChanged() current deviceUid=" + device.getDeviceUid());
        for (OnDeviceChangedListener l : mListenerList)
            l.onChanged(device);
    }
}
