package com.selvolor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvolor.R;

/**
 * One- or two-button dialog built in chain: new BaseDialog(ctx).showTwoBtnDialog(title, msg)
 * .setSureOnClickListener(l).build().show(). A button first dismisses the dialog, then calls its
 * listener (if any).
 */
public class BaseDialog extends Dialog implements View.OnClickListener {
    private final TextView mTvTitle;
    private final TextView mTvMessage;
    private final TextView mTvCancel;
    private final TextView mTvSure;
    private final View     mLine;
    private View.OnClickListener mCancelListener;
    private View.OnClickListener mSureListener;

    public BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.base_dialog_layout);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        mTvTitle = (TextView) findViewById(R.id.dialog_title);
        mTvMessage = (TextView) findViewById(R.id.dialog_message);
        mTvCancel = (TextView) findViewById(R.id.dialog_cancel);
        mTvSure = (TextView) findViewById(R.id.dialog_sure);
        mLine = findViewById(R.id.dialog_line);
        mTvCancel.setOnClickListener(this);
        mTvSure.setOnClickListener(this);
    }

    public BaseDialog showOneBtnDialog(String title, String msg) {
        setTexts(title, msg);
        mTvCancel.setVisibility(View.GONE);
        mLine.setVisibility(View.GONE);
        return this;
    }

    public BaseDialog showOneBtnDialog(int titleRes, int msgRes) {
        return showOneBtnDialog(getContext().getString(titleRes), getContext().getString(msgRes));
    }

    public BaseDialog showTwoBtnDialog(String title, String msg) {
        setTexts(title, msg);
        mTvCancel.setVisibility(View.VISIBLE);
        mLine.setVisibility(View.VISIBLE);
        return this;
    }

    public BaseDialog showTwoBtnDialog(int titleRes, int msgRes) {
        return showTwoBtnDialog(getContext().getString(titleRes), getContext().getString(msgRes));
    }

    public BaseDialog showTwoBtnDialog(String title, String msg, String cancelText, String sureText) {
        showTwoBtnDialog(title, msg);
        mTvCancel.setText(cancelText);
        mTvSure.setText(sureText);
        return this;
    }

    /** Cancel only dismisses. */
    public BaseDialog setCancelOnClickListener() {
        mCancelListener = null;
        return this;
    }

    public BaseDialog setCancelOnClickListener(View.OnClickListener listener) {
        mCancelListener = listener;
        return this;
    }

    public BaseDialog setSureOnClickListener(View.OnClickListener listener) {
        mSureListener = listener;
        return this;
    }

    public Dialog build() {
        return this;
    }

    private void setTexts(String title, String msg) {
        mTvTitle.setText(title);
        mTvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        mTvMessage.setText(msg);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        View.OnClickListener listener = v == mTvSure ? mSureListener : mCancelListener;
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
