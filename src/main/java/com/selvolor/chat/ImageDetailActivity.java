package com.selvolor.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.TextView;

import com.selvolor.activity.BaseActivity;

import java.util.List;

/**
 * Hosts a pager of image details; the title shows the current position as "(n/total)".
 */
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

    }

    /**
     * Pager adapter whose page count is fixed at construction; the state-saving base class lets
     * off-screen pages be destroyed and restored.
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

            // Returns no fragment for any position, so the pager has no page content to show.
            return null;
        }
    }

    private void setIndex(int i, int size) {

        // Converts the zero-based index to one-based for display, e.g. i = 0 and size = 5 gives
        // "(1/5)".
        String          sb       = "(" + (i + 1) + "/" + size + ")";
        tvTitle.setText(sb);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Keeps a reference to the fragment so the activity can reach it later; a later call replaces
     * the earlier one.
     */
    public void setFragment(ImageDetailFragment fragment) {

        mFrag = fragment;
    }
}
