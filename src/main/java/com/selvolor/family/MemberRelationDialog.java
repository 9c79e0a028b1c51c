/*
 * A dialog-styled activity for entering a custom relation name. It refuses an empty name and any
 * name equal to one in the relation list it was given. On OK it returns the name with RESULT_OK to
 * the caller that used request code 3. While the dialog is open, an "action.relation.changed"
 * broadcast replaces that list, and opening and closing use the same animation pair.
 */
package com.selvolor.family;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.selvolor.R;
import com.selvolor.activity.ClickActivity;

import java.util.ArrayList;

public class MemberRelationDialog extends ClickActivity {

    private EditText etName;

    /**
     * Replaced in onCreate by the "k_list" extra and again by each broadcast.
     */
    private ArrayList<MemberRelation> mRelList = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.member_dg_relation_auto);

        etName = (EditText) findViewById(R.id.et_name);

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        // vw_touch closes the dialog. ly_relation is registered but its case does nothing, so taps
        // on the panel do not close it.
        findViewById(R.id.vw_touch).setOnClickListener(this);
        findViewById(R.id.ly_relation).setOnClickListener(this);

        mRelList = getIntent().getParcelableArrayListExtra("k_list");

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("action.relation.changed"));
    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.dg_inside_in, R.anim.dg_inside_out);
    }

    @Override
    public void doClick(View v) {

        switch (v.getId()) {

            case R.id.tv_ok:

                String str = etName.getText().toString();
                // The text is not trimmed, so only a truly empty field is refused and a name of
                // just spaces is accepted.
                if (str.length() <= 0) {
                    toast(R.string.member_name_auto_emp);
                    return;
                }

                for (MemberRelation relation : mRelList) {

                    // The match is exact and case-sensitive, and it runs against every list entry,
                    // hidden ones and the custom entry's label included.
                    if (str.equals(relation.name)) {
                        toast(R.string.member_name_repeat);
                        return;
                    }
                }

                setResult(RESULT_OK, new Intent().putExtra("k_relation", str));
                // falls through to close the dialog
            case R.id.tv_cancel:
            case R.id.vw_touch:

                // When reached through cancel or a tap outside, no result has been set, so the
                // caller's check for RESULT_OK ignores the return.
                onBackPressed();
                break;
            case R.id.ly_relation:
                break;
        }
    }

    /**
     * The request code 3 used here must match the check in
     * MemberRelationActivity.onActivityResult.
     */
    public static void startActivity(Activity activity, ArrayList<MemberRelation> relationList) {
        activity.startActivityForResult(new Intent(activity, MemberRelationDialog.class).putExtra("k_list", relationList), 3);
        activity.overridePendingTransition(R.anim.dg_inside_in, R.anim.dg_inside_out);
    }

    /**
     * Keeps the duplicate-name check in step with the caller's rebuilt list while the dialog is
     * open.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // The broadcast carries the new relation list.
            mRelList = intent.getParcelableArrayListExtra("k_list");
        }
    };
}
