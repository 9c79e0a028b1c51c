/*
 * Sends every click on a screen through one final onClick. It drops clicks that come too soon
 * after the last accepted one, sends the back button to onBackPressed and passes everything else
 * to doClick for subclasses.
 */
package com.selvolor.activity;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvolor.R;

//点击事件使用,可添加过度时间
public abstract class ClickActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Time of the last accepted click in milliseconds. It starts at 0, so the first click always
     * passes.
     */
    private long mClickTime;

    @Override
    public void setContentView(int viewResID) {
        super.setContentView(viewResID);

        View iv = findViewById(R.id.iv_back);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
    }

    @Override
    public final void onClick(final View v) {
        long curTime = System.currentTimeMillis();
        // With the default 500 ms, a click at 1000 is accepted and one at 1300 is dropped, leaving
        // mClickTime at 1000, so a click at 1600 passes. A negative gap, from a clock set
        // backwards, is accepted.
        if ((curTime - mClickTime) >= 0 && (curTime - mClickTime) <= getSpaceTime()) {
            Log.i(TAG, "点击太频繁");
            return;
        }
        mClickTime = curTime;

        final int vid = v.getId();
        if (vid == R.id.iv_back) {
            onBackPressed();
        } else {
            doClick(v);
        }
    }

    protected void doClick(final View v) {

    }

    protected long getSpaceTime() {
        return 500;
    }

    protected TextView setRight(final Object txt) {
        TextView tvRight = (TextView) findViewById(R.id.tv_right);
        setRight(tvRight, txt);
        return tvRight;
    }

    protected void setRight(final TextView tvRight, final Object txt) {
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(this);

        // An Integer is taken as a string resource id and a String as literal text. Any other type
        // keeps the old text, but the view is still shown and wired for clicks.
        if (txt instanceof Integer) {
            tvRight.setText((Integer) txt);
        } else if (txt instanceof String) {
            tvRight.setText(txt.toString());
        }
    }
}
