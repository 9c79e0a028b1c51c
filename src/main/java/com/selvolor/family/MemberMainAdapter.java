/*
 * Binds the activity's grouped member list to an expandable list, showing group titles and member
 * rows with name, phone, head picture and per-row actions. The list is shared by reference and
 * only read here. mLevel decides whether the remove and transfer actions are shown, so it must be
 * refreshed through setAdmin after each rebuild. Each row's clickable views carry a group_child
 * position tag, which onClick parses back into a Member to open the info screen or one of two
 * dialogs. The class also offers lookups over the same list: the viewer's owner flag, the
 * flattened member list and the size of the call group.
 */
package com.selvolor.family;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.net.DataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 家庭圈
 *
 */

public class MemberMainAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
    /**
     * Uid of the signed-in user, used to find the viewer's own row; it is never null after the
     * constructor.
     */
    private String mUid;
    private String mPath;
    private Activity mActivity;
    private LayoutInflater mInflater;
    /**
     * Level of the viewer's entry, 0 until setAdmin finds it; -1 means the viewer is the admin.
     */
    private int mLevel;
    private List<MemberGroup> mGroupList;
    private RemoveMbDg mRemoveDg;
    private TurnAdminDg mTurnDg;

    private String[] mLevelNames; // 成员级别名字


    public MemberMainAdapter(Activity activity, List<MemberGroup> groupList) {
        mTurnDg = new TurnAdminDg();
        mRemoveDg = new RemoveMbDg();
        mUid = String.valueOf(DataManager.instance().getUserInfo().getUid());
        mUid = TextUtils.isEmpty(mUid) ? "" : mUid;
        // Directory under the app's files dir, passed to MemberUtil.setHead for every row.
        mPath = activity.getFilesDir().getPath() + "/head/";
        mInflater = LayoutInflater.from(activity);
        mGroupList = groupList;
        mActivity = activity;
        // The indexes do not follow level values: level -1 uses index 0, level 0 uses 1, level 2
        // uses 2 and friend level 1 uses 3.
        mLevelNames = new String[5];
        mLevelNames[0] = activity.getString(R.string.mb_admin);
        mLevelNames[1] = activity.getString(R.string.mb_family);
        mLevelNames[2] = activity.getString(R.string.mb_call);
        mLevelNames[3] = activity.getString(R.string.mb_friend);
        mLevelNames[4] = activity.getString(R.string.mb_self);
    }

    /**
     * Stops at the first member whose uid matches the viewer; if none matches, mLevel keeps its
     * previous value.
     */
    public void setAdmin() {
        for (MemberGroup group : mGroupList) {
            for (Member member : group.memberList) {
                if (mUid.equals(member.uid)) {
                    mLevel = member.level;
                    return;
                }
            }
        }
    }

    /**
     * Reads the owner flag of the viewer's entry rather than its level, and returns false when the
     * viewer is not in the list.
     */
    public boolean isAdmin() {
        for (MemberGroup group : mGroupList) {
            for (Member member : group.memberList) {
                if (mUid.equals(member.uid)) {
                    return member.owner;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new list in display order, so after sorting the member moved into the level -2
     * group comes first.
     */
    public ArrayList<Member> getMemberList() {
        ArrayList<Member> list = new ArrayList<>();
        for (MemberGroup gp : mGroupList) {
            list.addAll(gp.memberList);
        }
        return list;
    }

    /**
     * Counts only the level 2 group, so a call member moved into the level -2 group is not
     * included; returns 0 when there is no call group.
     */
    public int getCallMemberNum() {
        for (MemberGroup gp : mGroupList) {
            if (gp.level == Member.LEVEL_CALL) {
                return gp.memberList.size();
            }
        }
        return 0;
    }


    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return getGroup(i).memberList.size();
    }

    @Override
    public MemberGroup getGroup(int i) {
        return mGroupList.get(i);
    }

    @Override
    public Member getChild(int i, int i1) {
        return getGroup(i).memberList.get(i1);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    /**
     * Every child shares id 0 and ids are declared unstable, so the list does not track rows by
     * id.
     */
    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View rowView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = mInflater.inflate(R.layout.member_group, viewGroup, false);
            holder.tvName = (TextView) rowView.findViewById(R.id.tv_name);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        MemberGroup group = getGroup(i);
        holder.tvName.setText(group.name);
        return rowView;

    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View rowView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = mInflater.inflate(R.layout.member_item, viewGroup, false);
            holder.tvPhone = (TextView) rowView.findViewById(R.id.tv_phone);
            holder.tvName = (TextView) rowView.findViewById(R.id.tv_name);
            holder.ivEdit = rowView.findViewById(R.id.iv_edit);
            holder.ivHead = (ImageView) rowView.findViewById(R.id.iv_head);

            holder.lyMember = rowView.findViewById(R.id.ly_member);
            holder.lyMember.setOnClickListener(this);

            holder.tvSelf = rowView.findViewById(R.id.tv_self);
            holder.tvTurn = rowView.findViewById(R.id.tv_turn);
            holder.tvTurn.setOnClickListener(this);
            holder.tvRemove = rowView.findViewById(R.id.tv_remove);
            holder.tvRemove.setOnClickListener(this);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        Member item = getChild(groupPosition, childPosition);
        // Views are recycled, so the position tag is rewritten on every bind, and onClick splits
        // it on '_' to find the member. Example: the third member of the second group gets the tag
        // 1_2.
        String tag = groupPosition + "_" + childPosition;
        holder.lyMember.setTag(tag);
        holder.tvTurn.setTag(tag);
        holder.tvRemove.setTag(tag);

        // Remove and transfer are shown only when the viewer is the admin (-1); every listed level
        // hides the edit icon.
        switch (mLevel) {
            case Member.LEVEL_ADMIN: {
                holder.ivEdit.setVisibility(View.GONE);
                holder.tvRemove.setVisibility(View.VISIBLE);
                holder.tvTurn.setVisibility(View.VISIBLE);
                break;
            }
            case Member.LEVEL_FAMILY: {
                holder.ivEdit.setVisibility(View.GONE);
                holder.tvRemove.setVisibility(View.GONE);
                holder.tvTurn.setVisibility(View.GONE);
                break;
            }
            case Member.LEVEL_FRIEND: {
                holder.ivEdit.setVisibility(View.GONE);
                holder.tvRemove.setVisibility(View.GONE);
                holder.tvTurn.setVisibility(View.GONE);
                break;
            }
            case Member.LEVEL_CALL: {
                holder.ivEdit.setVisibility(View.GONE);
                holder.tvRemove.setVisibility(View.GONE);
                holder.tvTurn.setVisibility(View.GONE);
                break;
            }
        }

        // levelStr is shown only for the member moved into the first group, whose own group title
        // is no longer visible above it; for example, a family member is shown as the name
        // followed by the family title in parentheses.
        String levelStr = null;
        switch (item.level) {
            case Member.LEVEL_ADMIN: {
                levelStr = mLevelNames[0];
                break;
            }
            case Member.LEVEL_FAMILY: {
                levelStr = mLevelNames[1];
                break;
            }
            case Member.LEVEL_FRIEND: {
                levelStr = mLevelNames[3];
                break;
            }
            case Member.LEVEL_CALL: {
                levelStr = mLevelNames[2];
                break;
            }
        }

        // The viewer's own row never offers remove or transfer, whatever mLevel allowed above, and
        // shows the self marker instead.
        if (mUid.equals(item.uid)) {
            holder.ivEdit.setVisibility(View.GONE);
            String name = item.name;
            if (item.first == 1) {
                name += " (" + levelStr + ")";
            }
            holder.tvName.setText(name);
            holder.tvSelf.setVisibility(View.VISIBLE);
            holder.tvRemove.setVisibility(View.GONE);
            holder.tvTurn.setVisibility(View.GONE);
        } else {
            String name = item.name;
            if (item.first == 1) {
                name += " (" + levelStr + ")";
            }
            holder.tvName.setText(name);
            holder.tvSelf.setVisibility(View.GONE);
        }

        holder.tvPhone.setText(item.phone);
        MemberUtil.setHead(mActivity, holder.ivHead, mPath, item.name, item.head);
        return rowView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }


    /**
     * The viewer's own row opens MemberInfoActivity (request 2); for the admin another row opens its
     * edit screen (request 3); both results reach MemberMainActivity.onActivityResult. Remove and
     * transfer hand the member to their dialogs, which are created once in the constructor and
     * reused.
     */
    @Override
    public void onClick(View v) {
        String tag = v.getTag().toString();
        String[] ss = tag.split("_");
        Member item = getChild(Integer.parseInt(ss[0]), Integer.parseInt(ss[1]));

        switch (v.getId()) {
            case R.id.ly_member: {
                if (mUid.equals(item.uid)) {
                    Intent intent = new Intent(mActivity, MemberInfoActivity.class);
                    intent.putExtra("k_list", getMemberList());
                    intent.putExtra("k_member", item);
                    mActivity.startActivityForResult(intent, 2);
                } else if (mLevel == Member.LEVEL_ADMIN) {
                    // The admin edits another member on the screen for that member's level.
                    Class<?> clazz;
                    if (item.level == Member.LEVEL_CALL) {
                        clazz = UpdateCallMemberActivity.class;
                    } else if (item.level == Member.LEVEL_FRIEND) {
                        clazz = UpdateFriendMemberActivity.class;
                    } else {
                        clazz = UpdateFamilyMemberActivity.class;
                    }
                    Intent intent = new Intent(mActivity, clazz);
                    intent.putExtra("k_list", getMemberList());
                    intent.putExtra("k_member", item);
                    mActivity.startActivityForResult(intent, 3);
                }
                break;
            }
            case R.id.tv_remove: {
                mRemoveDg.showDialog(mActivity, item);
                break;
            }
            case R.id.tv_turn: {
                mTurnDg.showDialog(mActivity, item);
                break;
            }
        }
    }

    /**
     * One holder type serves both group and child rows; group rows fill only tvName.
     */
    private class ViewHolder {
        View tvSelf;
        TextView tvName;
        TextView tvPhone;
        ImageView ivHead;
        View ivEdit;
        View lyMember;
        View tvTurn;
        View tvRemove;
    }
}
