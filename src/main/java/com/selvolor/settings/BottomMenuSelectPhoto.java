/*
 * Bottom sheet offering camera, gallery and cancel. A click on any of the three rows closes the
 * sheet, and the listener then receives TYPE_CAMERA or TYPE_GALLERY. Cancel, or a click when no
 * listener is set, only closes the sheet.
 */
package com.selvolor.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvolor.R;
import com.selvolor.view.BaseBottomDialog;

/**
 * Bottom menu: take a photo (type 0), pick from the album (type 1), or cancel.
 */
public class BottomMenuSelectPhoto extends BaseBottomDialog {
    private static final int TYPE_CAMERA  = 0;
    private static final int TYPE_GALLERY = 1;

    private MenuSelectPhotoListener mListener;

    public interface MenuSelectPhotoListener {
        void selectedIconResource(int type);
    }

    public void setMenuSelectPhotoListener(MenuSelectPhotoListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setWindow();
        final View view = inflater.inflate(R.layout.bottom_menu_select_photo_layout, container, false);
        // All three rows share this dialog's onClick, which tells them apart by view id.
        view.findViewById(R.id.photo_camera).setOnClickListener(this);
        view.findViewById(R.id.photo_gallery).setOnClickListener(this);
        view.findViewById(R.id.photo_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        windowsLayout(0);
    }

    @Override
    public void onClick(final View view) {
        // Dismissing comes first, so the sheet closes even when no listener is registered or the
        // cancel row was tapped.
        dismiss();
        if (mListener == null)
            return;
        // The cancel id has no case and so falls through with nothing sent to the listener.
        switch (view.getId()) {
            case R.id.photo_camera:
                mListener.selectedIconResource(TYPE_CAMERA);
                break;
            case R.id.photo_gallery:
                mListener.selectedIconResource(TYPE_GALLERY);
                break;
        }
    }
}
