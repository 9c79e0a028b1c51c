package com.selvolor.fragment;

import android.app.Fragment;

/**
 * Base of the home tabs (framework Fragment, as HomeActivity uses getFragmentManager()).
 * isLoadFail tells HomeActivity whether the tab's last load failed.
 */
public class BaseFrag extends Fragment {
    protected final String TAG = getClass().getSimpleName();
    protected boolean isLoadFail;

    public boolean isLoadFail() {
        return isLoadFail;
    }
}
