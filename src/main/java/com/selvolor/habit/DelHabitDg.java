/*
 * Shows a confirm dialog for deleting one habit and passes that habit to the subclass's
 * removeHabit only when the OK view is tapped. The Dialog is built on the first showDialog call
 * and reused after that, so later calls only change the target habit.
 */
package com.selvolor.habit;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.entity.Habit;

public abstract class DelHabitDg implements View.OnClickListener {

    private Dialog mDialog;

    private Habit mHabit;
    public void showDialog(Context context, Habit habit) {
        if (mDialog == null) {
            mDialog = new Dialog(context);
            mDialog.setContentView(R.layout.member_dg_turn_admin);
            // 去除dg的边框
            Window window = mDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            mDialog.findViewById(R.id.tv_ok).setOnClickListener(this);
            mDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            TextView title = (TextView) mDialog.findViewById(R.id.tv_title);
            title.setText("删除好习惯");
            TextView smy = (TextView) mDialog.findViewById(R.id.tv_smy);
            smy.setText("是否删除当前好习惯？");
        }
        // Assigned on every call, even when the dialog already exists, so OK acts on the habit
        // passed most recently.
        mHabit = habit;
        mDialog.show();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                mDialog.dismiss();
                break;
            // Dismisses first so the dialog is gone before the subclass's removal work begins.
            case R.id.tv_ok:
                mDialog.dismiss();
                removeHabit(mHabit);
                break;
        }
    }

    protected abstract void removeHabit(Habit habit);
}
