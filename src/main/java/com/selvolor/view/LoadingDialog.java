package com.selvolor.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.selvolor.R;

/**
 * Spinner shown while a request runs. Touching outside does not close it; back does.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.ProgressDialog);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (24 * density);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xB0000000);
        bg.setCornerRadius(10 * density);

        FrameLayout box = new FrameLayout(context);
        box.setBackground(bg);
        box.setPadding(pad, pad, pad, pad);
        ProgressBar bar = new ProgressBar(context);
        box.addView(bar, new FrameLayout.LayoutParams((int) (40 * density), (int) (40 * density), Gravity.CENTER));

        setContentView(box);
        setCanceledOnTouchOutside(false);
    }
}
