package com.selvolor.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.view.BaseBottomDialog;

/**
 * Bottom menu: take a photo (type 0), pick from the album (type 1), or cancel.
 */
public class BottomMenuSelectPhoto extends BaseBottomDialog {
    private static final int TYPE_CAMERA  = 0;
    private static final int TYPE_GALLERY = 1;

    private MenuSelectPhotoListener mListener;
    private TextView tvCamera;
    private TextView tvGallery;

    public interface MenuSelectPhotoListener {
        void selectedIconResource(int type);
    }

    public void setMenuSelectPhotoListener(MenuSelectPhotoListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setWindow();
        Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF2F3F5);
        tvCamera = addRow(root, ctx, "拍照", 0);
        tvGallery = addRow(root, ctx, "从相册选择", 1);
        addRow(root, ctx, ctx.getString(R.string.cancel), 8);
        return root;
    }

    private TextView addRow(LinearLayout root, Context ctx, String text, int topMarginDp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(16);
        tv.setTextColor(0xFF303030);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(0xFFFFFFFF);
        tv.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density));
        lp.topMargin = (int) (topMarginDp * density);
        root.addView(tv, lp);
        return tv;
    }

    @Override
    public void onStart() {
        super.onStart();
        windowsLayout(0);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (mListener == null)
            return;
        if (v == tvCamera) {
            mListener.selectedIconResource(TYPE_CAMERA);
        } else if (v == tvGallery) {
            mListener.selectedIconResource(TYPE_GALLERY);
        }
    }
}
