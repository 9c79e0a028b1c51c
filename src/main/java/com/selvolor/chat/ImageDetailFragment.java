/*
 * Displays one image file that fills its page, loading it asynchronously. The path comes only from
 * the fragment arguments, so instances should be made through newInstance.
 */
package com.selvolor.chat;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Fragment hosted by ImageDetailActivity: shows one local image (argument k_path).
 */
public class ImageDetailFragment extends Fragment implements IChatKey {

    /**
     * Storing the path in the arguments bundle lets the framework restore the same path when it
     * recreates the fragment.
     */
    static ImageDetailFragment newInstance(String path) {
        ImageDetailFragment f = new ImageDetailFragment();
        Bundle b = new Bundle();
        b.putString(K_PATH, path);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView iv = new ImageView(getContext());
        // Glide.with(this) ties the load to this fragment's lifecycle, so a pending load is
        // dropped when the fragment goes away.
        Glide.with(this).load(getArguments().getString(K_PATH)).into(iv);
        return iv;
    }
}
