/*
 * Bottom-sheet dialog for choosing a sex, where 1 means boy and 0 girl. setSex stores the value
 * and, once onCreateView has created boyName and girlName, marks the matching label as selected.
 * onCreateView replays the stored value, so setSex may be called before the dialog is shown.
 * Tapping an item reports its value to the listener, mirrors it on the labels and closes the
 * dialog; the close icon closes without reporting anything.
 */
package com.selvolor.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.view.BaseBottomDialog;

public class BottomMenuSex extends BaseBottomDialog {

    private BottomMenuSexListener mListener;
    private TextView boyName;
    private TextView girlName;
    private final String TAG = BottomMenuSex.class.getSimpleName();

    public void setBottomMenuSexListener(final BottomMenuSexListener listener) {
        mListener = listener;
    }

    /**
     * Starts at 0, which setSex treats as girl, so without a setSex call the girl label opens
     * selected.
     */
    private int mCurrentSelected = 0;

    public void setSex(final int sex) {
        mCurrentSelected = sex;
        if (boyName != null && girlName != null) {
            // Only 1 selects boy; any other value, such as 0 or 2, selects girl.
            if (sex == 1) {
                boyName.setSelected(true);
                girlName.setSelected(false);
            } else {
                boyName.setSelected(false);
                girlName.setSelected(true);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setWindow();
        final View view = inflater.inflate(R.layout.bottom_menu_sex_layout, container, false);
        final LinearLayout itemGirl = (LinearLayout) view.findViewById(R.id.gender_item_girl);
        final LinearLayout itemBoy = (LinearLayout) view.findViewById(R.id.gender_item_boy);
        final ImageView close = (ImageView) view.findViewById(R.id.gender_layout_close);
        itemBoy.setOnClickListener(this);
        itemGirl.setOnClickListener(this);
        close.setOnClickListener(this);
        // Both items reuse one layout with the ids gender_icon and gender_name, so each lookup is
        // scoped to its own item. A lookup over the whole view would return the first match for
        // both items.
        final ImageView girlIcon = (ImageView) itemGirl.findViewById(R.id.gender_icon);
        final ImageView boyIcon = (ImageView) itemBoy.findViewById(R.id.gender_icon);
        boyIcon.setImageResource(R.drawable.gender_boy);
        girlIcon.setImageResource(R.drawable.gender_girl);
        boyName = (TextView) itemBoy.findViewById(R.id.gender_name);
        girlName = (TextView) itemGirl.findViewById(R.id.gender_name);
        boyName.setText(R.string.gender_boy);
        girlName.setText(R.string.gender_girl);
        setSex(mCurrentSelected);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
        windowsLayout(200);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.gender_item_girl:
                // The labels change only when a listener exists, and mCurrentSelected is not
                // updated here. A later onCreateView therefore shows the value last passed to
                // setSex.
                if (mListener != null) {
                    mListener.selectedSex(0);
                    boyName.setSelected(false);
                    girlName.setSelected(true);
                }
                dismiss();
                break;
            case R.id.gender_item_boy:
                if (mListener != null) {
                    mListener.selectedSex(1);
                    boyName.setSelected(true);
                    girlName.setSelected(false);
                }
                dismiss();
                break;
            case R.id.gender_layout_close:
                dismiss();
                break;
        }
    }

    public interface BottomMenuSexListener {
        void selectedSex(int sex);
    }
}
