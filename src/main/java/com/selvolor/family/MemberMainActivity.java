/*
 * Shows the current device's family circle as a two-level list whose groups are always expanded:
 * contacts fetched from the server are filed into groups by level, and MemberMainAdapter draws
 * them. loadContactList posts the device uid and rebuilds mGroupList on the UI thread through
 * addMember. sortMember then orders the groups and moves the highest-weighted member into a
 * separate leading group. mGroupList is shared by reference with the adapter, so every change here
 * must be followed by notifyDataSetChanged. Results from the member info screen patch members in
 * place and re-sort, and local broadcasts trigger a reload or a redraw, while each reload
 * announces the full member list with action.member.changed.
 */
package com.selvolor.family;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.entity.UrlConstant;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * 家庭圈主页
 *
 */

public class MemberMainActivity extends MemberBaseActivity {
    private ExpandableListView lvMember;
    /**
     * Owned here and handed to the adapter by reference; it is cleared and refilled in place,
     * never replaced, so the adapter always reads the current data.
     */
    private List<MemberGroup> mGroupList;
    private MemberMainAdapter mAdapter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_main);
        setRight("添加");
        setTitle(DataManager.instance().getCurrentDevice().getDeviceName() + "的家庭圈");

        findViewById(R.id.tv_add).setOnClickListener(this);
        mGroupList = new ArrayList<>();
        mAdapter = new MemberMainAdapter(this, mGroupList);
        lvMember = (ExpandableListView) findViewById(R.id.lv_member);
        // Consuming every group click stops the list from collapsing groups, so the groups
        // expanded after each load stay open.
        lvMember.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
        lvMember.setAdapter(mAdapter);


        // Registered until onDestroy, so member additions and refresh requests reach this screen
        // for as long as it exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.add.dyna.msg");
        filter.addAction("action.add.member");
        filter.addAction("action.refresh.msg");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);


        // Only this first load shows progress; reloads started by broadcasts pass false.
        loadContactList(true);
    }


    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case 2:
            case 3: {
                Member member = data.getParcelableExtra("k_member");
                Log.d(TAG, "onActivityResult() mb=" + member.toString());
                for (MemberGroup group : mGroupList) {
                    for (Member mb : group.memberList) {
                        if (mb.uid.equals(member.uid)) {
                            mb.weight = member.weight;
                            mb.phone = member.phone;
                            mb.name = member.name;
                            break;
                        }
                    }
                }
                // A changed weight can change which member is placed first, so the groups are
                // re-sorted before the redraw.
                sortMember();
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void doClick(View v) {
        // Opens the QR code screen with request code 1, which onActivityResult does not handle.
        if (v.getId() == R.id.tv_right) {
            startActivityForResult(new Intent(this, MemberQrCodeActivity.class), 1);
        } else if (v.getId() == R.id.tv_add) {   // the list reloads on action.add.member
            startActivityForResult(new Intent(this, MemberAddActivity.class).putExtra(Member.K_ADMIN, mAdapter.isAdmin())
                    .putExtra(Member.K_NUM, mAdapter.getCallMemberNum()).putExtra(Member.K_LIST, mAdapter.getMemberList()), 4);
        }
    }


    /**
     * Posts the current device's uid to the contacts endpoint and rebuilds the groups inside
     * runOnUiThread, because the adapter reads mGroupList on the UI thread. Groups are cleared
     * first, each contact is mapped to a Member and filed by level, and any exception is printed
     * rather than thrown.
     */
    private void loadContactList(boolean showProgress) {
        JSONObject jo = new JSONObject();
        jo.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        OkHttpManager.instance().postAsync(UrlConstant.GET_CONTACTS_URL, jo,
                new AbsCall("loadContactList", R.string.member_load_fail, 0, showProgress) {

                    @Override
                    public void onResult(final JSONObject jsonObject) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mGroupList.clear();
                                    JSONArray ja = jsonObject.getJSONArray("contactList");

                                    for (int i = 0, len = ja.size() - 1; i <= len; i++) {
                                        JSONObject data = ja.getJSONObject(i);
                                        Member member = new Member();
                                        member.name = data.getString("relation");
                                        member.uid = data.getString("customUid");
                                        member.phone = data.getString("number");
                                        member.owner = 1 == data.getInteger("owner");
                                        member.level = data.getIntValue("level");
                                        member.weight = data.getIntValue("weight");
                                        member.head = data.getString("picture");
                                        MemberUtil.loadUserHead(getApplication(), member.head, false);
                                        // Level 0 is split by the owner flag: the owner is
                                        // rewritten to level -1 and filed under the admin group,
                                        // and everyone else stays in the family group. Levels 1
                                        // and 2 map to the friend and call groups, and a contact
                                        // with any other level is not added to any group.
                                        switch (member.level) {
                                            case Member.LEVEL_FAMILY:
                                                if (member.owner) {
                                                    member.level = Member.LEVEL_ADMIN;
                                                }
                                                // falls through: filed under its level
                                            case Member.LEVEL_FRIEND:
                                            case Member.LEVEL_CALL:
                                                addToLevelGroup(member);
                                                break;
                                        }
                                    }
                                    // An empty result redraws the cleared list and returns before
                                    // sorting, expanding or broadcasting.
                                    if (mGroupList.size() <= 0) {
                                        Log.e(TAG, "loadContactList() >> onResponse() contactList is null.");
                                        mAdapter.notifyDataSetChanged();
                                        return;
                                    }

                                    sortMember();
                                    // Every group is expanded after each load; because group
                                    // clicks are consumed, they stay expanded.
                                    for (int i = mGroupList.size() - 1; i >= 0; i--) {
                                        lvMember.expandGroup(i);
                                    }
                                    // setAdmin must run after the rebuild so that the adapter's
                                    // stored level for the viewer matches the new data before the
                                    // rows are drawn.
                                    mAdapter.setAdmin();
                                    mAdapter.notifyDataSetChanged();
                                    memberChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Files a member into the existing group with the same level, or creates that group with the
     * given title and background and inserts it at the front. The insertion order does not matter
     * because sortMember reorders the groups afterwards. A group is only ever created holding a
     * member, which sortMember relies on when it reads memberList.get(0).
     */
    private void addMember(Member member, int level, String name, int bg) {
        for (MemberGroup group : mGroupList) {
            if (group.level == level) {
                group.addMember(member);
                return;
            }
        }
        MemberGroup group = new MemberGroup();
        group.level = level;
        group.name = name;
        group.bg = bg;
        group.addMember(member);
        mGroupList.add(0, group);
    }

    /**
     * Files a member under the group of its level (admin, family, friend or call), with that
     * group's title and background. A member of any other level is left out.
     */
    private void addToLevelGroup(Member member) {
        switch (member.level) {
            case Member.LEVEL_ADMIN:
                addMember(member, Member.LEVEL_ADMIN, getString(R.string.mb_admin), R.drawable.member_lever_admin);
                break;
            case Member.LEVEL_FAMILY:
                addMember(member, Member.LEVEL_FAMILY, getString(R.string.mb_family), R.drawable.member_lever_family);
                break;
            case Member.LEVEL_FRIEND:
                addMember(member, Member.LEVEL_FRIEND, getString(R.string.mb_friend), R.drawable.member_level_friend);
                break;
            case Member.LEVEL_CALL:
                addMember(member, Member.LEVEL_CALL, getString(R.string.mb_call), R.drawable.member_level_call);
                break;
        }
    }


    /**
     * Groups are ordered by ascending level, with friend level 1 forced to the end, giving admin
     * -1, family 0, call 2 and then friend 1. Each group's members are then sorted by descending
     * weight, and the heads of the groups are compared to choose one member to show first.
     */
    private void sortMember() {
        // A leading group from an earlier sort is taken apart first: its member goes back to the
        // group of its own level, so only one leading group is left after this sort.
        for (int i = mGroupList.size() - 1; i >= 0; i--) {
            if (mGroupList.get(i).level != Member.LEVEL_FIRST)
                continue;
            for (Member mb : mGroupList.remove(i).memberList) {
                mb.first = 0;
                addToLevelGroup(mb);
            }
        }

        Collections.sort(mGroupList, new Comparator<MemberGroup>() {
            @Override
            public int compare(MemberGroup group, MemberGroup t1) {
                if (group.level == Member.LEVEL_FRIEND) {
                    return 1;
                }
                if (t1.level == Member.LEVEL_FRIEND) {
                    return -1;
                }
                return group.level - t1.level;
            }
        });


        // Level -2 sorts ahead of every other level; a later sort takes this group apart again
        // before it chooses.
        MemberGroup fst = new MemberGroup();
        fst.bg = R.drawable.member_level_friend;
        fst.level = Member.LEVEL_FIRST;
        fst.name = getString(R.string.mb_first);

        // first is chosen among the group heads: the first head with a weight of at least 1 seeds
        // it, and a later head replaces it only with a strictly greater weight. Example: heads
        // weighing 0, 4 and 4 select the second group's head; if every head weighs 0, first stays
        // null and nothing moves.
        Member first = null;
        for (MemberGroup group : mGroupList) {
            Collections.sort(group.memberList, new Comparator<Member>() {
                @Override
                public int compare(Member mb1, Member mb2) {
                    return mb2.weight - mb1.weight;
                }
            });
            Member mb = group.memberList.get(0);
            if (first == null) {
                if (mb.weight >= 1) {
                    first = mb;
                }
                continue;
            }
            if (mb.weight > first.weight) {
                first = mb;
            }
        }

        if (first == null)
            return;

        // The chosen member is removed from its group, and that group is dropped if it is left
        // empty. The member is then placed alone in the new group at index 0, with first set to 1
        // so the adapter appends its level name. Returning straight after the removal stops the
        // loop from continuing over the changed list.
        for (MemberGroup group : mGroupList) {
            if (group.memberList.get(0) == first) {
                group.memberList.remove(0);
                if (group.memberList.size() == 0)
                    mGroupList.remove(group);
                fst.addMember(first);
                first.first = 1;
                mGroupList.add(0, fst);
                return;
            }
        }
    }

    /**
     * Sends every member, flattened from all groups in display order, under k_list to local
     * listeners.
     */
    private void memberChanged() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action.member.changed")
                .putExtra("k_list", mAdapter.getMemberList()));
    }

    /**
     * action.add.member reloads the contacts without a progress indicator, while
     * action.refresh.msg only redraws the existing rows.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if ("action.add.member".equals(intent.getAction())) {
                loadContactList(false);
                return;
            }
            if ("action.add.dyna.msg".equals(intent.getAction())) {
                if (intent.hasExtra("k_cv")) {
                    ContentValues cv = intent.getParcelableExtra("k_cv");
                }
                return;
            }
            if ("action.refresh.msg".equals(intent.getAction())) {
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
    };

    private void addData() {
        Random random = new Random();
        MemberGroup mgAdmin = new MemberGroup();
        mgAdmin.name = "管理员";
        mGroupList.add(mgAdmin);

        Member mbAdmin = new Member();
        mbAdmin.name = "爸爸1";
        mbAdmin.level = Member.LEVEL_ADMIN;
        mbAdmin.uid = "1";
        mbAdmin.uid = String.valueOf(DataManager.instance().getUserInfo().getUid());
        mbAdmin.phone = "111";
        mbAdmin.weight = random.nextInt(100);
        mgAdmin.addMember(mbAdmin);


        MemberGroup group = new MemberGroup();
        group.name = "家庭成员";
        mGroupList.add(group);

        Member mb1 = new Member();
        mb1.level = Member.LEVEL_FAMILY;
        mb1.name = "妈妈2";
        mb1.uid = "2";
        mb1.phone = "2222";
        mb1.weight = random.nextInt(100);
        group.addMember(mb1);

        Member mb2 = new Member();
        mb2.level = Member.LEVEL_FAMILY;
        mb2.name = "叔叔3";
        mb2.uid = "3";
        mb2.phone = "33333";
        mb2.weight = random.nextInt(100);
        group.addMember(mb2);

        Member mb3 = new Member();
        mb3.level = Member.LEVEL_FAMILY;
        mb3.name = "哥哥4";
        mb3.uid = "4";
        mb3.phone = "444444";
        mb3.weight = random.nextInt(100);
        group.addMember(mb3);


        MemberGroup gpPhone = new MemberGroup();
        gpPhone.name = "通话成员";
        mGroupList.add(gpPhone);

        Member mbPhone = new Member();
        mbPhone.level = Member.LEVEL_CALL;
        mbPhone.name = "爷爷5";
        mbPhone.uid = "5";
        mbPhone.phone = "5555555";
        mbPhone.weight = random.nextInt(100);
        gpPhone.addMember(mbPhone);

        Member mbPhone1 = new Member();
        mbPhone1.level = Member.LEVEL_CALL;
        mbPhone1.name = "奶奶6";
        mbPhone1.uid = "6";
        mbPhone1.phone = "66666666";
        mbPhone1.weight = random.nextInt(100);
        gpPhone.addMember(mbPhone1);


        MemberGroup friend = new MemberGroup();
        friend.name = "手表好友";
        mGroupList.add(friend);

        Member mb7 = new Member();
        mb7.level = Member.LEVEL_FRIEND;
        mb7.name = "豆豆7";
        mb7.uid = "7";
        mb7.phone = "777777777";
        mb7.weight = random.nextInt(100);
        friend.addMember(mb7);


        for (int i = mGroupList.size() - 1; i >= 0; i--) {
            lvMember.expandGroup(i);
        }
        mAdapter.setAdmin();
        mAdapter.notifyDataSetChanged();
    }
}
