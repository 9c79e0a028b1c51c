package com.selvolor.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * A DialogFragment that sits at the bottom of the screen over the full width. Subclasses call
 * setWindow() first in onCreateView and windowsLayout(minHeightDp) in onStart.
 */
public abstract class BaseBottomDialog extends DialogFragment implements View.OnClickListener {
    protected final String TAG = getClass().getSimpleName();

    /** No title, transparent background, gravity bottom. */
    protected void setWindow() {
        Dialog dialog = getDialog();
        if (dialog == null)
            return;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /** Full width; the content is at least minHeightDp high and otherwise wraps. */
    protected void windowsLayout(int minHeightDp) {
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null)
            return;
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        View content = getView();
        if (content != null) {
            content.setMinimumHeight((int) (minHeightDp * getResources().getDisplayMetrics().density));
        }
    }
}
