/*
 * Confirmation dialog that hands the admin role of the current device to another member; it is
 * built once and reused. On OK it posts the member and device uids to the transfer endpoint. A
 * zero result code sends an action.add.member local broadcast, starts MemberChangeService and
 * shows a toast.
 */
package com.selvolor.family;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.activity.BaseActivity;
import com.selvolor.entity.Result;
import com.selvolor.entity.UrlConstant;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;
import com.selvolor.settings.MemberChangeService;
import com.selvolor.tools.ToastUtils;

/**
 * 转为管理员对话框
 */

public class TurnAdminDg implements View.OnClickListener {
    private TextView tvSmy;
    private Dialog mAdminDg;
    private Activity mActivity;
    private Member mMember;

    public void showDialog(Activity context, Member member) {
        mActivity = context;
        // Built only on first use. The title stays as the layout defines it. On each call the
        // prompt is a string resource formatted with the member name.
        if (mAdminDg == null) {
            mAdminDg = new Dialog(context);
            mAdminDg.setContentView(R.layout.member_dg_turn_admin);
            Window window = mAdminDg.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            mAdminDg.findViewById(R.id.tv_ok).setOnClickListener(this);
            mAdminDg.findViewById(R.id.tv_cancel).setOnClickListener(this);
            tvSmy = (TextView) mAdminDg.findViewById(R.id.tv_smy);
            tvSmy.setTextSize(16);
        }
        tvSmy.setText(context.getString(R.string.member_turn_admin_smy, member.name));
        mMember = member;
        mAdminDg.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                mAdminDg.dismiss();

                turnAdmin();
                break;
            case R.id.tv_cancel:
                mAdminDg.dismiss();
                break;
        }
    }

    /**
     * 转让管理员
     */
    private void turnAdmin() {
        // showDialog must have received a BaseActivity; the cast throws for any other activity.
        final BaseActivity baseActivity = (BaseActivity) mActivity;
        if (baseActivity != null) {
            baseActivity.showLoadDialog();
        }
        JSONObject object = new JSONObject();
        object.put("customUid", mMember.uid);
        object.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        // Sends only the two uids; no level is included.
        OkHttpManager.instance().postAsync(UrlConstant.TRANSFER_ADMIN,
                object, new Callback() {
                    @Override
                    public void onResponse(Result result) {
                        if (baseActivity != null) {
                            baseActivity.dismissLoadDialog();
                        }
                        // A failure only closes the loading dialog. mActivity here is the activity
                        // from the latest showDialog call, and it starts the service.
                        if (result != null && result.getResultCode() == 0) {
                            LocalBroadcastManager.getInstance(mAdminDg.getContext())
                                    .sendBroadcast(new Intent("action.add.member"));
                            mActivity.startService(new Intent(mActivity, MemberChangeService.class));
                            ToastUtils.showLongToast("转让成功");
                        }
                    }
                });
    }
}
