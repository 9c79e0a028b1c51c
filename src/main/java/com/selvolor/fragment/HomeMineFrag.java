/*
 * Shows the current device's header (picture, name, age and QR button) or a bind prompt, above a
 * five-entry menu. onStart calls setData each time the fragment becomes visible. For a bound
 * device, setData also asks the server whether a firmware update exists, and the answer drives the
 * menu's red dot. Menu taps open pages or a version dialog, whose confirm button posts a
 * push-update request that clears the dot on success. needBind, set by setData, decides whether
 * taps lead to binding, and the two version fields are shared between the network callbacks and
 * the dialog.
 */
package com.selvolor.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.BaseActivity;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.Basic;
import com.selvolor.entity.Constants;
import com.selvolor.entity.Device;
import com.selvolor.entity.HabitTheme;
import com.selvolor.entity.ParameterConstants;
import com.selvolor.entity.Result;
import com.selvolor.family.MemberQrCodeActivity;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;
import com.selvolor.settings.AppSetActivity;
import com.selvolor.settings.BabyInfoActivity;
import com.selvolor.settings.BindDeviceActivity;
import com.selvolor.settings.CustomerEntryActivity;
import com.selvolor.settings.MyItemAdapter;
import com.selvolor.settings.SwitchDeviceActivity;
import com.selvolor.tools.CommonUtil;
import com.selvolor.view.BaseDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * 我的
 */
public class HomeMineFrag extends BaseFrag implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView tvName;
    private TextView tvBirth;
    private TextView tvCustom;
    private TextView tvBind;
    private ImageView ivQr;
    private CircleImageView ciHead;
    private RelativeLayout topLayout;
    private ListView myList;
    /**
     * Rows map to the five drawables added in initList, and its red-dot flag mirrors whether
     * deviceNewVersion is positive.
     */
    private MyItemAdapter adapter;
    /**
     * Kept so showVersionDialog can dismiss an earlier dialog before building a new one and
     * onDestroyView can dismiss it with the view.
     */
    private Dialog versionDialog;

    /**
     * True when no device with a positive uid is current; the header and three menu rows then lead
     * to binding instead of their pages.
     */
    private boolean needBind = false;

    /**
     * Positive means the server reported an update for the current device; 0 covers no update, no
     * reply yet and failed requests alike.
     */
    private int deviceNewVersion = 0;
    private String deviceVersion;
    /**
     * Time of the last accepted menu tap, used to drop taps that come too fast.
     */
    private long firstTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_mine, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first because initList sets the adapter on myList, which initView
        // looks up.
        initView(view);
        initList();
    }

    private void initView(View view) {
        topLayout = (RelativeLayout) view.findViewById(R.id.baby_top_layout);
        ciHead = (CircleImageView) view.findViewById(R.id.iv_baby_icon);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvBirth = (TextView) view.findViewById(R.id.tv_birth);
        tvCustom = (TextView) view.findViewById(R.id.tv_custom);
        ivQr = (ImageView) view.findViewById(R.id.iv_qr);
        tvBind = (TextView) view.findViewById(R.id.tv_bind_tips);
        myList = (ListView) view.findViewById(R.id.my_list);
        topLayout.setOnClickListener(this);
        tvCustom.setOnClickListener(this);
        ivQr.setOnClickListener(this);
        myList.setOnItemClickListener(this);
    }

    private void initList() {
        ArrayList<Integer> list = new ArrayList<>();
        // The order here fixes the positions that onItemClick switches on: 0 collect, 1 switch
        // device, 2 market, 3 download, 4 settings.
        list.add(R.drawable.collect);
        list.add(R.drawable.switch_device);
        list.add(R.drawable.market);
        list.add(R.drawable.download);
        list.add(R.drawable.settings);
        adapter = new MyItemAdapter(MyApplication.getInstance(), list);
        myList.setAdapter(adapter);
    }

    private void setData() {
        Device device = DataManager.instance().getCurrentDevice();

        // A device counts as bound only when its uid is above 0, so a null device and a uid of 0
        // or less both take the bind branch.
        if (device != null && device.getDeviceUid() > 0) {
            needBind = false;
            tvName.setVisibility(View.VISIBLE);
            tvBirth.setVisibility(View.VISIBLE);
            ivQr.setVisibility(View.VISIBLE);
            tvBind.setVisibility(View.GONE);
            tvName.setText(device.getDeviceName());
            Activity context = getActivity();
            if (context != null) {
                // Skipped when the fragment is detached; the error request loads the default icon
                // when the device picture fails to load.
                Glide.with(context).load(device.getDevPicture())
                        .error(Glide.with(context).load(R.drawable.my_icon))
                        .into(ciHead);
            }
            tvBirth.setText(CommonUtil.getPersonAgeByBirthDate(getActivity(), device.getBirthday()));

            // Every onStart with a bound device triggers a fresh version check, so the red dot
            // follows the current device.
            getDeviceVersion(device.getDeviceUid());

        } else {
            // Views hidden here are shown again by the bound branch, so a device bound while this
            // fragment stays alive shows its header.
            needBind = true;

            tvName.setVisibility(View.GONE);
            tvBirth.setVisibility(View.GONE);
            ivQr.setVisibility(View.GONE);
            tvBind.setVisibility(View.VISIBLE);
            ciHead.setImageResource(R.drawable.my_icon);
        }

    }

    /**
     * Posts the uid and, on a code-0 reply that holds deviceUpdateInfo, stores the update flag and
     * version string, then updates the menu's red dot on the UI thread.
     */
    private void getDeviceVersion(long deviceUid) {
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("deviceUid", deviceUid);
            Log.i(TAG, "getAppVersion, bodyJson = " + bodyJson.toString());
            // The previous device's version state is dropped until this device's reply arrives.
            deviceNewVersion = 0;
            deviceVersion = null;
            OkHttpManager.instance().postAsync(Constants.CHECK_DEVICE_UPDATE, bodyJson, new Callback() {
                @Override
                public void onResponse(Result result) {
                    // Only result code 0 is handled; failures and null results leave the version
                    // not known.
                    if (result != null && result.getResultCode() == 0) {
                        JSONObject data = result.getData();
                        Log.i(TAG, "date = " + data.toString());
                        if (data.containsKey("deviceUpdateInfo")) {
                            JSONObject deviceUpdateInfo = (JSONObject) data.get("deviceUpdateInfo");
                            // These fields are written on the network callback thread and read on
                            // the UI thread by showVersionDialog; until a reply arrives the dialog
                            // sees 0 and null, the version not known yet.
                            deviceNewVersion = deviceUpdateInfo.getIntValue("deviceHasNewVersion");
                            deviceVersion = deviceUpdateInfo.getString("version");
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter == null) {
                                            Log.e(TAG, "adapter is null!");
                                            return;
                                        }
                                        // The comparison is boolean against boolean, so the list
                                        // is refreshed only on a change: a flag of 2 with the dot
                                        // already shown does nothing, while a flag of 0 with the
                                        // dot shown hides it.
                                        if (adapter.getShowRP() != deviceNewVersion > 0) {
                                            adapter.setShowRP(deviceNewVersion > 0);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to this fragment, so changes made in the pages launched below show
        // up without extra callbacks.
        setData();
    }

    @Override
    public void onClick(View v) {
        // The header opens binding or the device info page depending on needBind, and every launch
        // here uses request code 123.
        switch (v.getId()) {
            case R.id.baby_top_layout:
                if (needBind) {
                    startActivityForResult(new Intent(getActivity(), BindDeviceActivity.class), 123);
                } else {
                    startActivityForResult(new Intent(getActivity(), BabyInfoActivity.class), 123);
                }
                break;
            case R.id.iv_qr:
                startActivityForResult(new Intent(getActivity(), MemberQrCodeActivity.class), 123);
                break;
            case R.id.tv_custom:

                startActivityForResult(new Intent(getActivity(), CustomerEntryActivity.class), 123);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        /**
         * 防止重复点击
         */
        long curTime = System.currentTimeMillis();
        // Rejected taps leave firstTime unchanged, so the gap is measured from the last accepted
        // tap; with an interval of 500 ms, taps at 0, 300 and 600 ms run, are dropped and run
        // again.
        if (curTime - firstTime > ParameterConstants.CLICK_TIME_INTERVAL){
            firstTime = curTime;
        }else{
            Log.i(TAG, "click time interval < " + ParameterConstants.CLICK_TIME_INTERVAL);
            return;
        }

        // Positions follow the drawable order from initList, so reordering that list means
        // changing these cases too.
        switch (position) {
            case 0:

                // Rows 0, 1 and 3 need a bound device; when needBind is set they ask the hosting
                // HomeActivity to show its bind dialog.
                if (needBind) {
                    ((HomeActivity) getActivity()).showBindDialog();
                } else {
                    // 我的收藏 album_uid 使用 1L 来特殊标记
                    HabitTheme theme = new HabitTheme(Basic.THEME_COLLECT);
                    theme.setAlbumUid(1L);
                    ActivityCtrl.toThemeDetailActivity( getActivity(), theme, Basic.AC_THEME_COLLECT );
                }
                break;
            case 1:
                if (needBind) {
                    ((HomeActivity) getActivity()).showBindDialog();
                } else {
                    startActivityForResult(new Intent(getActivity(), SwitchDeviceActivity.class), 123);
                }
                break;
            case 2:
                // The market row needs no device and opens the store page in an external viewer.
                Uri uri = Uri.parse("https://shop.example/store");
                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(it);
                break;
            case 3:
                if (needBind) {
                    ((HomeActivity) getActivity()).showBindDialog();
                } else {
                    showVersionDialog();
                }
                break;
            case 4:
                // Unlike the other launches, this intent is built with the application object as
                // its context.
                startActivityForResult(new Intent(MyApplication.getInstance(), AppSetActivity.class), 123);
                break;
        }

    }

    /**
     * Builds either a two-button dialog offering the update or a one-button dialog showing the
     * current version, based on the values last stored by getDeviceVersion.
     */
    private void showVersionDialog() {
        if (versionDialog != null) {
            versionDialog.dismiss();
            versionDialog = null;
        }
        if (getActivity() == null) {
            Log.i(TAG, "showVersionDialog, getActivity() is null!");
            return ;
        }
        // These checks repeat setData's rule that a device needs a positive uid, since the current
        // device may have changed since the last onStart.
        if (DataManager.instance().getCurrentDevice() == null) {
            Log.e(TAG, "showVersionDialog, getCurrentDevice is null");
            ((BaseActivity) getActivity()).toast("找不到设备哦！");
            return;
        }
        if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0) {
            Log.e(TAG, "showVersionDialog, getDeviceUid is null");
            ((BaseActivity) getActivity()).toast("找不到设备哦！");
            return;
        }

        String msg = "";
        // While no reply has arrived, deviceNewVersion is 0, so this falls to the one-button
        // dialog.
        if (deviceNewVersion > 0) {
            msg = String.format(getString(R.string.device_new_version), deviceVersion);
            versionDialog = new BaseDialog(getActivity()).showTwoBtnDialog(getString(R.string.notice), msg)
                    .setCancelOnClickListener(this)
                    .setSureOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i(TAG, "version dialog sure click");
                            // The uid is read again at click time rather than captured when the
                            // dialog was built.
                            pushDeviceUpdate(DataManager.instance().getCurrentDevice().getDeviceUid());
                        }
                    })
                    .build();
        } else {
            // An empty version means no reply has stored one yet, or the reply had no version, so
            // a not-known message is shown instead of a blank one.
            if (TextUtils.isEmpty(deviceVersion)) {
                msg = getString(R.string.not_get_cevice_version);
            } else {
                msg = String.format(getString(R.string.device_cur_version), deviceVersion);
            }
            versionDialog = new BaseDialog(getActivity()).showOneBtnDialog(getString(R.string.notice), msg)
                    .setSureOnClickListener(this)
                    .build();
        }

        // The builder's result is checked before showing, so a null build leaves no dialog open.
        if (versionDialog != null) {
            versionDialog.show();
        }
    }

    /**
     * Shows the host's loading dialog, posts the uid, and once a reply arrives, dismisses the
     * loading dialog and reports success or the server message.
     */
    private void pushDeviceUpdate(long deviceUid) {
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("deviceUid", deviceUid);
            Log.i(TAG, "pushDeviceUpdate, bodyJson = " + bodyJson.toString());

            if (getActivity() != null) {
                ((HomeActivity) getActivity()).showLoadDialog();
            }

            OkHttpManager.instance().postAsync(Constants.PUSH_DEVICE_UPDATE, bodyJson, new Callback() {
                @Override
                public void onResponse(Result result) {
                    // The activity is read once at reply time, and the whole reply is ignored if
                    // the fragment has been detached by then.
                    if (getActivity() != null) {
                        HomeActivity activity = (HomeActivity) getActivity();
                        activity.dismissLoadDialog();
                        if (result != null ) {
                            if (result.getResultCode() == 0) {
                                Log.i(TAG, "getResultCode is SUCCESS");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success clears the stored flag as well as the dot, so
                                        // reopening the dialog shows the current-version form
                                        // until the next check.
                                        deviceNewVersion = 0;
                                        activity.toast(R.string.push_device_update_suc);
                                        adapter.setShowRP(false);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                // A non-zero code shows the server's message text to the user.
                                activity.toast(result.getMessage());
                            }
                        } else {
                            Log.e(TAG, "pushDeviceUpdate, result is null!");
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here stops the dialog from outliving the view it was built for.
        if (versionDialog != null){
            versionDialog.dismiss();
            versionDialog = null;
        }
    }
}
