/*
 * Puts a shared load-failure overlay over every screen that extends this class. After each load it
 * switches the overlay between a retry panel and a bind-device panel. Subclasses report load
 * results through onLoadResult and reload in onRetry.
 */
package com.selvolor.activity;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvolor.R;
import com.selvolor.net.DataManager;
import com.selvolor.settings.BindDeviceActivity;
import com.selvolor.tools.CommonUtil;

public abstract class FailActivity extends ClickActivity {
    private View lyUnbind;
    private View lyRetry;
    private View lyFail;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // The failure layout is added straight to the window's decor view, so it covers the whole
        // window rather than sitting inside the screen's own layout.
        lyFail = LayoutInflater.from(this).inflate(R.layout.unify_load_fail, null);
        final ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        rootView.addView(lyFail);

        if (isResetHeight()) {
            View lyFail = findViewById(R.id.ly_fail);
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            ViewGroup.LayoutParams params = lyFail.getLayoutParams();
            // Screen height minus 90 dp; for example, 1920 px at density 3.0 gives 1920 - 270 =
            // 1650 px.
            params.height = (int) (metrics.heightPixels - 90 * metrics.density);

            lyFail.requestLayout();
        }

        // These lookups come after the addView above, so they can reach views inside the failure
        // overlay.
        lyUnbind = findViewById(R.id.ly_unbind);
        lyRetry = findViewById(R.id.ly_retry);

        findViewById(R.id.tv_retry).setOnClickListener(this);
        findViewById(R.id.tv_bind).setOnClickListener(this);
    }

    @Override
    protected void doClick(final View v) {
        // A subclass that overrides doClick must call super, or the retry and bind buttons stop
        // working.
        switch (v.getId()) {
            case R.id.tv_retry:
                // Retry runs only when the network is connected; otherwise a toast is shown and
                // onRetry is not called.
                if (!CommonUtil.isConnect(this)) {
                    toast(R.string.network_not_connnect);
                } else {
                    onRetry();
                }
                break;
            case R.id.tv_bind:
                startActivity(new Intent(this, BindDeviceActivity.class));
                break;
        }
    }

    public void onLoadResult(final boolean fail, final int page) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lyFail.setVisibility(fail ? View.VISIBLE : View.GONE);
                // On page 1 with no bound device (uid 0 or below), the bind panel replaces the
                // retry panel. Any other page always shows the retry panel.
                if (page == 1 && DataManager.instance().getCurrentDevice().getDeviceUid() <= 0) {
                    lyUnbind.setVisibility(View.VISIBLE);
                    lyRetry.setVisibility(View.GONE);
                } else {
                    lyUnbind.setVisibility(View.GONE);
                    lyRetry.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Subclasses return true to shrink the overlay to the screen height minus 90 dp.
     */
    protected boolean isResetHeight() {
        return false;
    }

    protected abstract void onRetry();
}
