/*
 * Shows a two-step overlay guide on the home screen. The constructor hides the overlay and the
 * bottom step, and pads the ly_btm row from the screen width. show() reveals the overlay only the
 * first time it is called on an instance; tv_next switches from the top step to the bottom step,
 * and tv_over hides the overlay.
 */
package com.selvolor.activity;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.selvolor.R;

public class HomeGuide implements View.OnClickListener {

    /**
     * Once cleared by show(), later calls do nothing, so the guide appears at most once per
     * instance.
     */
    private boolean isFirst = true;

    private View lyGuide;
    private ImageView ivDotTop;
    private View llDotBtm;
    private View lyDotTop;
    private View lyDotBtm;

    HomeGuide(Activity ctx) {
        this.lyGuide = ctx.findViewById(R.id.ly_guide);
        this.lyGuide.setOnClickListener(this);
        this.lyGuide.setVisibility(View.GONE);
        this.ivDotTop = (ImageView) ctx.findViewById(R.id.iv_dot_top);
        this.llDotBtm = ctx.findViewById(R.id.ll_dot_btm);
        this.lyDotTop = ctx.findViewById(R.id.ly_dot_top);
        this.lyDotBtm = ctx.findViewById(R.id.ly_dot_btm);
        this.llDotBtm.setVisibility(View.INVISIBLE);
        this.lyDotBtm.setVisibility(View.INVISIBLE);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // For example, 1080 px wide at density 3 gives (1080 - 180) / 8 - 63 = 49.5, cast to 49 px
        // of left padding.
        float dotMargin = (dm.widthPixels - 60 * dm.density) / 8 - 21 * dm.density;
        ctx.findViewById(R.id.ly_btm).setPadding((int) dotMargin, 0, 0, 0);
        ctx.findViewById(R.id.tv_next).setOnClickListener(this);
        ctx.findViewById(R.id.tv_over).setOnClickListener(this);
    }

    public void show() {
        if (this.isFirst) {
            this.isFirst = false;
            this.lyGuide.setVisibility(View.VISIBLE);
            this.llDotBtm.setVisibility(View.INVISIBLE);
            this.lyDotBtm.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The top step's views are set to GONE rather than INVISIBLE, so they give up their layout
        // space.
        switch (v.getId()) {
            case R.id.tv_next:
                this.ivDotTop.setVisibility(View.GONE);
                this.lyDotTop.setVisibility(View.GONE);
                this.llDotBtm.setVisibility(View.VISIBLE);
                this.lyDotBtm.setVisibility(View.VISIBLE);
                break;
            case R.id.tv_over:
                this.lyGuide.setVisibility(View.GONE);
                break;
        }
    }
}
