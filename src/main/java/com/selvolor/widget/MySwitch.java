/*
 * A Switch that watches its own touches and, 200 ms after each finger lift, calls setChecked with
 * its current state. The pending run is removed before each new post, so rapid taps leave one
 * reset, timed from the last lift.
 */
package com.selvolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

/**
 * @Description: Swtich 快速点击状态错乱问题的解决方法是，延迟重置状态
 *
 */
public class MySwitch extends Switch implements View.OnTouchListener {
    private Runnable mCheckRun = new Runnable() {
        @Override
        public void run() {
            MySwitch.this.setChecked(MySwitch.this.isChecked());
        }
    };

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_UP:
                resetChecked();
                break;
        }
        // Returning false lets Switch handle the touch itself, so toggling is unchanged.
        return false;
    }

    private void resetChecked() {
        removeCallbacks(mCheckRun);
        postDelayed(mCheckRun,200);
    }
}
