/*
 * Loads the albums of one album type from the server and lists them. Tapping an album either opens
 * its detail screen or, when started with action 2, returns it to the caller. The album type and
 * action come from the launching intent. A type of 0 never triggers a load. The network callback
 * builds the list, and loadOver swaps it into the adapter on the UI thread, showing a retry layout
 * when it is empty.
 */
package com.selvolor.habit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.ClickActivity;
import com.selvolor.entity.Basic;
import com.selvolor.entity.Constants;
import com.selvolor.entity.HabitTheme;
import com.selvolor.entity.Result;
import com.selvolor.net.Callback;
import com.selvolor.net.OkHttpManager;
import com.selvolor.tools.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class ThemeListActivity extends ClickActivity implements AdapterView.OnItemClickListener {
    private List<HabitTheme> mThemeList;
    private ThemeListAdapter mAdapter;
    private View lyRetry;
    private int mAlbumType;
    /**
     * Read from the k_action extra. The value 2 switches item clicks from navigation to returning
     * a result.
     */
    private int mAction;

    private void initRetry() {
        lyRetry = findViewById(R.id.ly_retry);
        lyRetry.setVisibility(View.GONE);
        findViewById(R.id.tv_retry).setOnClickListener(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_list);
        mThemeList = new ArrayList<>();
        // The k_classify extra sets the title first; a successful load later replaces it with
        // alarmTypeTitle.
        mAction = getIntent().getIntExtra("k_action", 0);

        String title = getIntent().getStringExtra("k_classify");
        setTitle(title);

        mAlbumType = getIntent().getIntExtra("albumType", 0);
        mAdapter = new ThemeListAdapter(this, mThemeList);
        ListView list = (ListView) findViewById(R.id.lv_theme);
        list.setOnItemClickListener(this);
        list.setAdapter(mAdapter);
        list.setDivider(null);

        initRetry();
        if (mAlbumType != 0) {
            loadAlbumList(mAlbumType);
        }
    }

    @Override
    protected void doClick(View v) {
        if (v.getId() == R.id.tv_retry) {
            if (!CommonUtil.isConnect(this)) {
                toast(R.string.network_not_connnect);
                return;
            }
            // Retry needs a connection and a non-zero album type, the same rule as the first load
            // in onCreate.
            if (mAlbumType != 0) {
                loadAlbumList(mAlbumType);
            }
        }
    }

    protected void loadAlbumList(final int albumType) {
        // The retry layout is hidden while loading; loadOver shows it again if the result is
        // empty.
        lyRetry.setVisibility(View.GONE);
        showLoadDialog();
        JSONObject object = new JSONObject();
        object.put("type", albumType);
        OkHttpManager.instance().postAsync(Constants.URL_ALBUM_LIST, object, new Callback() {

            @Override
            public void onResponse(Result result) {
                dismissLoadDialog();

                ArrayList<HabitTheme> list = new ArrayList<>();
                // Null and error results, and results with no data, load an empty list, which makes
                // loadOver show the retry layout.
                if (result == null) {
                    Log.e(TAG, "result is null");
                    loadOver(list);
                    return;
                }
                if (result.getResultCode() != 0) {
                    loadOver(list);
                    return;
                }

                final JSONObject data = result.getData();
                if (data == null) {
                    loadOver(list);
                    return;
                }

                // response data
                ThemeListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(data.getString("alarmTypeTitle"));
                    }
                });
                List<HabitTheme> themes = JSON.parseArray(data.getString("albumList"), HabitTheme.class);
                if (themes == null) {   // no album list: shown as empty, with retry
                    themes = list;
                }
                for (HabitTheme theme : themes) {
                    // Each theme is tagged with the type it was requested with, so later screens
                    // can read it through getType.
                    theme.setType(albumType);
                }

                loadOver(themes);
            }
        });
    }

    protected void loadOver(final List<HabitTheme> list) {
        // The list backing the adapter is replaced only on the UI thread, and the adapter is
        // notified right after.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mThemeList.clear();
                mThemeList.addAll(list);
                mAdapter.notifyDataSetChanged();

                if (list.size() <= 0) {
                    lyRetry.setVisibility(View.VISIBLE);
                } else {
                    lyRetry.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HabitTheme item = mAdapter.getItem(position);

        // Any action other than 2 opens the theme's detail screen and passes the action along.
        if (mAction != Basic.AC_THEME_CHOICE) {
            ActivityCtrl.toThemeDetailActivity(this, item, mAction);
            return;
        }

        // With action 2, the chosen theme and the action are returned with RESULT_OK, and the
        // screen closes.
        Intent intent = new Intent();
        intent.putExtra("k_theme", item);
        intent.putExtra("k_action", mAction);
        setResult(Activity.RESULT_OK, intent);
        onBackPressed();
    }
}
