/*
 * Shows a swipeable, full-screen gallery of image paths passed in the starting intent, opening on
 * the image of the passed chat message. onCreate reads both extras without null checks, so both
 * must be present. It hands the list to a pager adapter that builds one ImageDetailFragment per
 * path. A page-change listener and a direct call keep the "(n/total)" title in step with the
 * visible page. The back view is the only view given a click listener, and a click finishes the
 * activity.
 */
package com.selvolor.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.activity.BaseActivity;

import java.util.List;

public class ImageDetailActivity extends BaseActivity implements View.OnClickListener, IChatKey {

    private static final String            TAG      = "ImageDetailActivity";
    private int                            mExtraCurrentItem;
    private List<String>                   mPicList;
    private TextView                       tvTitle;
    private long                           mLastTime;
    private ImageDetailFragment            mFrag;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail);
        // These views must exist in image_detail, or the calls below dereference null.
        tvTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.iv_back).setOnClickListener(this);
        mPicList = getIntent().getStringArrayListExtra(K_LIST);
        ChatMsg msg = getIntent().getParcelableExtra(K_MSG);
        // indexOf returns -1 when the message path is not in the list, and max clamps that to 0 so
        // the gallery opens on the first image. For example, with three paths and a match at index
        // 2, the pager starts on the third page.
        mExtraCurrentItem = Math.max(0, mPicList.indexOf(msg.path));
        ViewPager vp = (ViewPager) findViewById(R.id.vp_img);
        // The page count is fixed when the adapter is made, so later changes to mPicList are not
        // reflected in getCount.
        vp.setAdapter(new ImageAdapter(mPicList.size()));
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setIndex(position, mPicList.size());
            }
        });
        vp.setCurrentItem(mExtraCurrentItem);
        // Sets the title directly, so it is correct for the starting page whether or not the
        // listener fires for it. With three images starting at index 2, the title reads "(3/3)".
        setIndex(mExtraCurrentItem, mPicList.size());
    }

    /**
     * Because it is a state pager adapter, it may destroy off-screen fragments and later rebuild
     * them from getItem. Each rebuild makes a fresh fragment for the same path.
     */
    private class ImageAdapter extends FragmentStatePagerAdapter {

        private final int mSize;

        ImageAdapter(int size) {

            super(getSupportFragmentManager());
            mSize = size;
        }

        @Override
        public int getCount() {

            return mSize;
        }

        @Override
        public Fragment getItem(int position) {

            return ImageDetailFragment.newInstance(mPicList.get(position));
        }
    }

    /**
     * Turns a zero-based position into a one-based label, so position 0 of 5 shows "(1/5)".
     */
    private void setIndex(int i, int size) {

        tvTitle.setText("(" + (i + 1) + "/" + size + ")");
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    public void setFragment(ImageDetailFragment fragment) {

        mFrag = fragment;
    }
}
