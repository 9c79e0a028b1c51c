/*
 * Common base for the app's screens. It keeps a broadcast receiver registered for the whole life
 * of each screen, so one broadcast can close a chosen set of open screens. It reports page start
 * and end to MiStat on resume and pause, and it offers shared helpers for toasts, title text, the
 * keyboard, a loading dialog and runtime permissions. The permission flow starts in
 * doRequestPermissions and ends in the overridable permissionAllGranted. That hook is reached
 * either at once or after the system prompt returns through onRequestPermissionsResult.
 */
package com.selvolor.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.tools.ToastUtils;
import com.selvolor.view.BaseDialog;
import com.selvolor.view.LoadingDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * Uses the runtime subclass name, so log lines from each screen carry that screen's own class
     * name.
     */
    public final String TAG = getClass().getSimpleName();

    //清除应用程序所有功能界面
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without clear_type is treated as type 0.
            if ("clear_activity_action".equals(intent.getAction())) {
                int clearType = intent.getIntExtra("clear_type", 0);
                clearActivity(clearType);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in every onCreate and removed in onDestroy, so every live screen hears the
        // clear broadcast, including screens in the back stack. Subclasses overriding either
        // method must call super to keep this pairing.
        registerReceiver(mReceiver, new IntentFilter("clear_activity_action"));
    }

    /**
     * Writes to the layout's tv_title view, not the window title. It works only after
     * setContentView with a layout that has that id; otherwise findViewById returns null and the
     * cast call throws.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        ((TextView) findViewById(R.id.tv_title)).setText(titleId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairs with recordPageEnd in onPause, so each visible period of a screen is recorded as
        // one page visit.
        MiStatInterface.recordPageStart(this, getClass().getName());
    }

    @Override
    protected void onPause() {
        super.onPause();

        MiStatInterface.recordPageEnd();
    }

    public void toast(final String msg) {
        ToastUtils.showLongToast(msg);
    }

    public void toast(final int text) {
        ToastUtils.showLongToast(text);
    }

    /**
     * Null or empty text sets the view to GONE rather than INVISIBLE, so the neighbouring views
     * close the gap.
     */
    protected void setText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Hides the keyboard, then toggles the soft input
     */
    protected static void showKeyboard(Activity activity) {
        // Does nothing unless some view currently has focus, because the window token is taken
        // from that view.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                // After the hide, this toggle flips the keyboard back on, so the net effect of the
                // method is to show it.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Hide the keyboard
     */
    protected static void hiddenKeyboard(View editText) {
        Log.i("hello", "hiddenKeyboard");
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) editText.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * The loading dialog currently on screen, or null. It is only touched on the UI thread through
     * the two wrappers below and onDestroy.
     */
    LoadingDialog dialog;

    /**
     * Can be called from a background thread, because the work is posted with runOnUiThread before
     * the dialog is shown.
     */
    public void showLoadDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                showDialog();
            }
        });
    }

    public void dismissLoadDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                hideDialog();
            }
        });
    }


    /**
     * 显示加载提示框
     */
    private void showDialog() {
        // Any earlier dialog is dismissed first, so repeated calls leave one dialog on screen
        // instead of stacking them.
        if (dialog != null) {
            hideDialog();
        }
        dialog = new LoadingDialog(this);
        dialog.show();
    }

    private void hideDialog() {
        // The reference is cleared only when the dialog is showing. A dialog that is no longer
        // showing keeps its reference until the next showDialog replaces it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    protected void doRequestPermissions(final String[] permissions, final int requestCode) {
        final List<String> permissionList = new ArrayList<>();
        // Only permissions not yet granted are collected, so the system prompt never asks again
        // for ones already held.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) {//未授予的权限为空，表示都授予了
            permissionAllGranted(requestCode);
        } else {//请求权限方法
            String[] array = permissionList.toArray(new String[permissionList.size()]);
            // The outcome arrives later in onRequestPermissionsResult with the same requestCode.
            ActivityCompat.requestPermissions(this, array, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as when the request is interrupted, runs neither the callback nor
        // the dialog.
        if (grantResults.length > 0) {
            List<String> deniedPermissions = new ArrayList<>();
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }
            }
            if (deniedPermissions.isEmpty()) {
                permissionAllGranted(requestCode);
            } else {
                // If any permission is refused, permissionAllGranted is not called. Instead, the
                // dialog's confirm button opens this app's system settings page.
                new BaseDialog(this).showTwoBtnDialog(R.string.notice, R.string.msg_permission_error)
                        .setCancelOnClickListener().setSureOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).build().show();
            }
        }
    }

    /**
     * Empty by default. Subclasses override it to continue the work that needed the permissions,
     * telling requests apart by requestCode.
     */
    protected void permissionAllGranted(int requestCode) {
    }

    private void clearActivity(int clearType) {
        String className = this.getClass().getSimpleName();

        // Type 0 finishes this screen when its simple class name appears in the clear_activitys
        // string array, so entries must be simple names, not package-qualified. Any other type
        // finishes only SwitchDeviceActivity.
        if (clearType == 0) {
            String[] classArray = getResources().getStringArray(R.array.clear_activitys);
            for (String str : classArray) {
                if (className.equals(str)) {
                    Log.i(TAG, "clear_className:" + str);

                    finish();
                }
            }

        } else {
            if (className.equals("SwitchDeviceActivity")) {
                Log.i(TAG, "clear_className: " + "SwitchDeviceActivity");
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it, the receiver would stay registered
        // after the screen is destroyed.
        unregisterReceiver(mReceiver);
        // A loading dialog still showing goes with its window.
        hideDialog();
    }
}
