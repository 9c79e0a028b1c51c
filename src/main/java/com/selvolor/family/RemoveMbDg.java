/*
 * Shows a confirmation dialog for removing one member from the current device's family circle and,
 * on confirm, posts the removal to the server. showDialog builds the dialog once and reuses it,
 * refreshing only the prompt text and the target member. onClick dismisses the dialog; for OK it
 * also starts the request, and success is announced with an action.add.member local broadcast and
 * a toast.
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
import com.selvolor.tools.ToastUtils;

/**
 * 踢出成员对话框
 */

public class RemoveMbDg implements View.OnClickListener {
    private TextView tvSmy;
    private Dialog mRemoveDg;
    private Activity mActivity;
    private Member mMember;

    public void showDialog(Activity context, Member member) {
        mActivity = context;
        // Built only on first use, with the admin-transfer layout and a replaced title. Later
        // calls keep the first activity as the dialog's context.
        if (mRemoveDg == null) {
            mRemoveDg = new Dialog(context);
            mRemoveDg.setContentView(R.layout.member_dg_turn_admin);
            Window window = mRemoveDg.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            mRemoveDg.findViewById(R.id.tv_ok).setOnClickListener(this);
            mRemoveDg.findViewById(R.id.tv_cancel).setOnClickListener(this);
            ((TextView) mRemoveDg.findViewById(R.id.tv_title)).setText("踢出该成员");
            tvSmy = (TextView) mRemoveDg.findViewById(R.id.tv_smy);
            tvSmy.setTextSize(15);
        }
        tvSmy.setText("是否把“" + member.name + "”踢出" +
                DataManager.instance().getCurrentDevice().getDeviceName() + "的家庭圈");
        // removeMember reads mMember later, so it is set before the dialog is shown and can be
        // confirmed.
        mMember = member;
        mRemoveDg.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                mRemoveDg.dismiss();

                removeMember();

                break;
            case R.id.tv_cancel:
                mRemoveDg.dismiss();
                break;
        }
    }

    /**
     * 踢人
     */
    private void removeMember() {
        // The activity passed to showDialog must be a BaseActivity; the cast throws for any other
        // activity.
        final BaseActivity baseActivity = (BaseActivity) mActivity;
        if (baseActivity != null) {
            baseActivity.showLoadDialog();
        }
        JSONObject object = new JSONObject();
        object.put("customUid", mMember.uid);
        object.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        // Unlike the admin transfer, removal also sends the member's level with the two uids.
        object.put("level", mMember.level);
        OkHttpManager.instance().postAsync(UrlConstant.DEL_CONTACT,
                object, new Callback() {
                    @Override
                    public void onResponse(Result result) {
                        // The loading dialog closes for every response, but only a zero result
                        // code produces the broadcast and the toast. A failure shows no message.
                        if (baseActivity != null) {
                            baseActivity.dismissLoadDialog();
                        }
                        if (result != null && result.getResultCode() == 0) {
                            LocalBroadcastManager.getInstance(mRemoveDg.getContext())
                                    .sendBroadcast(new Intent("action.add.member"));
                            ToastUtils.showLongToast("踢出成功");
                        }
                    }
                });
    }
}
