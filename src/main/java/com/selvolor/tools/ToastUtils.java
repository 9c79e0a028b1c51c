package com.selvolor.tools;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.selvolor.MyApplication;

/**
 * Long toasts on the application context; safe to call from any thread.
 */
public class ToastUtils {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void showLongToast(final String text) {
        if (TextUtils.isEmpty(text) || MyApplication.getInstance() == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_LONG).show();
        } else {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static void showLongToast(int resId) {
        if (MyApplication.getInstance() == null)
            return;
        showLongToast(MyApplication.getInstance().getString(resId));
    }
}
