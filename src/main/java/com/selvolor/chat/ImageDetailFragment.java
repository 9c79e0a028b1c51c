package com.selvolor.chat;

import android.support.v4.app.Fragment;

/**
 * Fragment hosted by ImageDetailActivity; it declares no behaviour of its own.
 */
public class ImageDetailFragment extends Fragment {
}
