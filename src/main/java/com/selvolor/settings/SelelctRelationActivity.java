/*
 * Lists preset relations with icons, plus a last row that opens CustomRelation, and returns the
 * chosen name to the caller as the "relation" result extra. Preset names come from a string array
 * resource and are paired by index with mHeaderImgs. A contacts request for the device then
 * disables presets already used by a contact. mSelectIndex is shared by onItemClick and the
 * adapter and decides which row shows the checked icon. Every exit sets RESULT_OK, and leaving
 * without a choice returns an empty relation.
 */
package com.selvolor.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.activity.BaseActivity;
import com.selvolor.entity.Constants;
import com.selvolor.entity.Result;
import com.selvolor.net.OkHttpManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelelctRelationActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private SetAdapter mSetAdapter;
    private ArrayList<RelationItem> mItemList = new ArrayList<RelationItem>();
    /**
     * Read by index alongside relation_names, so there must be at least as many icons as names;
     * there are seven here.
     */
    private int mHeaderImgs[] = {R.drawable.member_baba, R.drawable.member_mama,
            R.drawable.member_yeye, R.drawable.member_nainai,
            R.drawable.member_waigong, R.drawable.member_waipo, R.drawable.zidingyi};
    private long mDeviceUid;
    /**
     * -1 means no row is checked; it is set from the incoming relation in initData and from the
     * tapped row in onItemClick.
     */
    private int mSelectIndex = -1;
    private List<String> mRelationName;
    private String relationStr;
    /**
     * Time of the last accepted tap, compared in onItemClick to drop repeats.
     */
    private long mLastTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_relation_layout);
        relationStr = getIntent().getStringExtra("relation");
        mDeviceUid = getIntent().getLongExtra("deviceUid", -1);
        // The last name in this resource is treated everywhere as the custom entry rather than a
        // real preset.
        mRelationName = Arrays.asList(getResources().getStringArray(R.array.relation_names));
        initData(relationStr);
        initView();
    }

    private void initView() {
        setTitle(R.string.baby_relation);
        findViewById(R.id.stv_back).setOnClickListener(this);
        ListView mListView = (ListView) findViewById(R.id.lv_relation);
        mListView.setOnItemClickListener(this);
        mSetAdapter = new SetAdapter();
        mListView.setAdapter(mSetAdapter);
    }

    private void initData(String relationStr) {
        String nameStr;
        int headImg;
        for (int i = 0; i < mRelationName.size(); i++) {
            nameStr = mRelationName.get(i);
            headImg = mHeaderImgs[i];
            mItemList.add(new RelationItem(nameStr, headImg, true));
            // The last index is skipped, so the custom row is never preselected. With seven names,
            // only indexes 0 to 5 can match. A custom value matching no preset leaves mSelectIndex
            // at -1.
            if (!TextUtils.isEmpty(relationStr) && i != mRelationName.size() - 1) {
                if (nameStr.equals(relationStr)) {
                    mSelectIndex = i;
                }
            }
        }
        // Runs after mItemList is filled, so the response can disable rows by their index.
        getContacts();
    }

    private void getContacts() {
        Log.d(TAG, "getContacts");
        JSONObject req = new JSONObject();
        req.put("deviceUid", mDeviceUid);
        // The list is changed inside the callback, and the adapter refresh is posted to the UI
        // thread through runOnUiThread.
        OkHttpManager.instance().postAsync(Constants.GET_CONTACTS_URL, req, new com.selvolor.net.Callback() {
            @Override
            public void onResponse(Result result) {
                if (result == null)
                    return;
                // Any nonzero result code is ignored, leaving every row enabled.
                if (result.getResultCode() == 0) {//成功
                    JSONArray array = (JSONArray) result.getData().get("contactList");
                    if (array.isEmpty()) {
                        return;
                    } else {
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject returnData = (JSONObject) array.get(i);
                            String relationStr = returnData.getString("relation");
                            if (!TextUtils.isEmpty(relationStr)) {
                                // The loop stops before the last index, so the custom row stays
                                // enabled whatever relation a contact holds.
                                for (int j = 0; j < mRelationName.size() - 1; j++) {
                                    if (relationStr.equals(mRelationName.get(j))) {
                                        mItemList.get(j).setEnable(false);
                                    }
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSetAdapter.notifyDataSetChanged();
                            }
                        });

                    }
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stv_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long curTime = System.currentTimeMillis();
        // 忽略500ms内的重复点击
        if (curTime - mLastTime <= 500) {
            return;
        }
        Log.i("SelelctRelationActivity", "onItemClick:" + position);
        // mLastTime moves only on accepted taps. With taps at 0, 400 and 800 ms, the 400 ms tap is
        // dropped (400 <= 500) and the 800 ms tap is accepted (800 > 500).
        mLastTime = curTime;
        // Set before the enable check, so tapping a disabled row also updates the index.
        mSelectIndex = position;
        if (position == mItemList.size() - 1) {
            Log.i(TAG, "position :" + position + ";mItemList.size :" + mItemList.size());
            Intent intent = new Intent(this, CustomRelation.class);
            intent.putExtra("relationStr", relationStr);
            // Copied into an ArrayList because putStringArrayListExtra takes ArrayList, and the
            // list from Arrays.asList is not one.
            ArrayList<String> relationNames = new ArrayList<>();
            relationNames.addAll(mRelationName);
            intent.putStringArrayListExtra("mRelationName", relationNames);
            // 0x05 is the request code that onActivityResult checks for.
            startActivityForResult(intent, 0x05);
            this.overridePendingTransition(R.anim.dg_inside_in, R.anim.dg_inside_out);
        } else {
            RelationItem item = mItemList.get(position);
            // A disabled preset does nothing and the screen stays open.
            if (item.enable) {
                Intent intent = new Intent();
                intent.putExtra("relation", item.name);
                setResult(RESULT_OK, intent);
                Log.i(TAG, intent.getStringExtra("relation"));
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CustomRelation always answers RESULT_OK, so the empty check decides the outcome. An
        // empty relation means the user backed out, and this screen stays open for another choice.
        if (resultCode == RESULT_OK && requestCode == 0x05 && data != null) {
            String resultStr = data.getStringExtra("relation");
            if (TextUtils.isEmpty(resultStr)) {
                return;
            } else {
                Intent intent = new Intent();
                intent.putExtra("relation", resultStr);
                setResult(RESULT_OK, intent);
                Log.i(TAG, intent.getStringExtra("relation"));
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back gives RESULT_OK with an empty relation, matching how this screen reads
        // CustomRelation's back result.
        Intent intent = new Intent();
        intent.putExtra("relation", "");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Binds mItemList rows to relation_item_layout, reusing views through the ViewHolder kept in
     * each view's tag.
     */
    private class SetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.relation_item_layout, parent, false);
                vh = new ViewHolder();
                convertView.setTag(vh);
                vh.ivHeader = (ImageView) convertView.findViewById(R.id.iv_header);
                vh.ivSelect = (ImageView) convertView.findViewById(R.id.iv_select);
                vh.tvName = (TextView) convertView.findViewById(R.id.tv_title);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            RelationItem item = mItemList.get(position);
            vh.ivHeader.setImageResource(item.imgRes);
            vh.tvName.setText(item.name);
            // Check state follows mSelectIndex, then the last row always swaps in the arrow icon,
            // so the custom row never shows a check.
            if (position == mSelectIndex) {
                vh.ivSelect.setImageResource(R.drawable.check_yes);
            } else {
                vh.ivSelect.setImageResource(R.drawable.check_no);
            }
            if (position == mItemList.size() - 1) {
                vh.ivSelect.setImageResource(R.drawable.jiantou);
            }

            // Applied on every bind, because a recycled view otherwise keeps the enabled state of
            // the row it showed before.
            vh.setEnableState(item.enable);

            return convertView;
        }

        private class ViewHolder {
            ImageView ivHeader;
            ImageView ivSelect;
            TextView tvName;

            /**
             * A disabled row greys its name through setEnabled and hides the select icon with
             * INVISIBLE, which keeps the icon's space so row layouts stay the same.
             */
            public void setEnableState(boolean enable) {
                tvName.setEnabled(enable);
                if (enable) {
                    ivSelect.setVisibility(View.VISIBLE);
                } else {
                    ivSelect.setVisibility(View.INVISIBLE);
                }
            }
        }

    }

    /**
     * One list row. enable starts true and is set false only by the contacts response.
     */
    private class RelationItem {
        String name;
        boolean enable = true;
        int imgRes;


        public RelationItem(String name, int imgRes, boolean enable) {
            this.name = name;
            this.enable = enable;
            this.imgRes = imgRes;
        }

        private void setEnable(boolean enable) {
            this.enable = enable;
        }
    }
}
