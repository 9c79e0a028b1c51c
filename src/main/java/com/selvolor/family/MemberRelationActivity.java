/*
 * A screen for picking a member's relation. setRelation builds the list from the preset string
 * array, checks the entry equal to the incoming relation, hides presets already used by other
 * members and adds a custom entry last. Tapping a normal entry checks it and closes the screen,
 * and onBackPressed returns the checked name. The custom entry opens MemberRelationDialog with
 * request code 3, and its result is added just before the custom entry. A "action.member.changed"
 * broadcast rebuilds the list and passes it to the dialog through "action.relation.changed".
 */
package com.selvolor.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvolor.R;

import java.util.ArrayList;

public class MemberRelationActivity extends MemberBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Made visible just before the dialog is launched and hidden again in onResume.
     */
    private View vwTouch;

    private ArrayList<MemberRelation> mRelationList;
    private MemberRelationAdapter mAdapter;

    private String mRelation;
    private ArrayList<Member> mMemberList;
    /**
     * Names already taken: every non-empty member name, each listed once, followed by every preset
     * name. setRelation uses it to decide which presets to hide.
     */
    private ArrayList<String> mRelList = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.member_relation_list);
        setTitle(R.string.member_relation_title);

        vwTouch = findViewById(R.id.vw_touch);

        mRelationList = new ArrayList<>();
        mAdapter = new MemberRelationAdapter(this, mRelationList);
        ListView lvRelation = (ListView) findViewById(R.id.lv_relation);
        lvRelation.setOnItemClickListener(this);
        lvRelation.setAdapter(mAdapter);

        mRelation = getIntent().getStringExtra("k_relation");
        // May be null when the extra is missing, and setRelation handles that.
        mMemberList = getIntent().getParcelableArrayListExtra("k_list");
        setRelation();

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("action.member.changed"));
    }

    @Override
    protected void onResume() {
        vwTouch.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 matches the one used in MemberRelationDialog.startActivity.
        if (resultCode == RESULT_OK && requestCode == 3 && data != null) {

            for (MemberRelation relation : mRelationList) {
                relation.isChecked = false;
            }

            MemberRelation relation = new MemberRelation();
            relation.name = data.getStringExtra("k_relation");
            relation.isChecked = true;
            // Inserting at size - 1 keeps the custom entry last. With 5 presets plus the custom
            // entry (size 6), the new name goes to index 5 and the custom entry moves to 6.
            // setRelation always adds the custom entry, so the list is never empty here.
            mRelationList.add(mRelationList.size() - 1, relation);
            mAdapter.notifyDataSetChanged();
            onBackPressed();
        }
    }

    /**
     * Returns the first checked entry's name with RESULT_OK. If nothing is checked, the screen
     * closes without setting a result.
     */
    @Override
    public void onBackPressed() {

        for (MemberRelation relation : mRelationList) {

            if (relation.isChecked) {
                setResult(RESULT_OK, new Intent().putExtra("k_relation", relation.name));
                super.onBackPressed();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        MemberRelation relation = mAdapter.getItem(position);
        if (relation.hide) {
            toast(R.string.relation_repeat);
        } else if (relation.auto == 1) {
            vwTouch.setVisibility(View.VISIBLE);
            MemberRelationDialog.startActivity(this, mRelationList);
        } else {
            // Tapping an entry that is already checked does nothing and leaves the screen open.
            if (!relation.isChecked) {
                for (MemberRelation relationTmp : mRelationList) {
                    relationTmp.isChecked = false;
                }
                relation.isChecked = true;
                mAdapter.notifyDataSetChanged();
                onBackPressed();
            }
        }
    }

    /**
     * Example: members named A and B, presets A and C, incoming relation C. Then A is hidden, C is
     * checked and the custom entry is added last. A checked preset is never hidden, even when a
     * member already uses it.
     */
    private void setRelation() {

        mRelList.clear();
        mRelationList.clear();

        if (mMemberList != null) {

            for (Member member : mMemberList) {
                if (!TextUtils.isEmpty(member.name) && !mRelList.contains(member.name)) {
                    mRelList.add(member.name);
                }
            }
        }

        for (String strRelation : getResources().getStringArray(R.array.arr_relation)) {

            MemberRelation relation = new MemberRelation();
            // A null incoming relation simply leaves every preset unchecked.
            relation.isChecked = strRelation.equals(mRelation);
            if (!relation.isChecked) {
                relation.hide = mRelList.contains(strRelation);
            }
            relation.name = strRelation;
            mRelationList.add(relation);
            if (!mRelList.contains(strRelation)) {
                mRelList.add(strRelation);
            }
        }

        MemberRelation relation = new MemberRelation();
        relation.name = getString(R.string.relation_auto);
        relation.auto = 1;
        mRelationList.add(relation);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilding resets the checks from mRelation and drops any custom entry added through
     * onActivityResult.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || intent.getAction() == null) {
                return;
            }

            // The broadcast carries the new member list.
            mMemberList = intent.getParcelableArrayListExtra("k_list");
            setRelation();

            // Sends the rebuilt list to MemberRelationDialog so its duplicate-name check uses the
            // new names.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action.relation.changed")
                    .putExtra("k_list", mRelationList));
        }
    };
}
