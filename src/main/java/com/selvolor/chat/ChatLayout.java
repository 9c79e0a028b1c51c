package com.selvolor.chat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class ChatLayout extends LinearLayout {

    /**
     * 96 dp converted to pixels, for example 288 px at density 3.0. It is the threshold for a
     * top-edge shift.
     */
    private final float mFaceLyHeight;
    private int mLastTop;
    private IChatListener mListener;

    public ChatLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mFaceLyHeight = 96 * context.getResources().getDisplayMetrics().density;
    }

    public void setChatListener(IChatListener listener) {
        mListener = listener;
    }

    /**
     * Reads a shift of the top edge larger than 96 dp as the soft input opening or closing. An
     * upward move of t calls toggleInput(true) and a downward move calls toggleInput(false).
     * mLastTop starts at 0, so the first layout can only fire the false case.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d("ChatLayout", "(" + changed + ", t=" + t + ", b=" + b);
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            if (mLastTop - t > mFaceLyHeight) {
                if (mListener != null) {
                    Log.d("ChatLayout", "toggleInput(true)");
                    mListener.toggleInput(true);
                }
            } else if (t - mLastTop > mFaceLyHeight) {
                if (mListener != null) {
                    Log.d("ChatLayout", "toggleInput(false)");
                    mListener.toggleInput(false);
                }
            }
            mLastTop = t;
        }
    }
}
