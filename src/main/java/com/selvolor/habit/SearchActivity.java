/*
 * Runs a search screen with three states. The empty state shows history and hot keywords, the
 * typing state shows a suggestion list, and the searching state shows tabbed results. onStatus is
 * the only place that switches state and toggles the matching views. The text watcher drives the
 * empty and typing states, while the keyboard search action, keyword taps and suggestion taps
 * drive a search. onSearch posts the keyword with the device uid, splits the reply into albums and
 * songs, and fills three fragments: All (at most three of each), Album and Music. A BinderCtrl
 * ties the screen to the player, and playStatus decides whether the bottom play bar shows, based
 * on the current tab's content and whether the player holds any music.
 */
package com.selvolor.habit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.ClickActivity;
import com.selvolor.entity.Constants;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.HabitTheme;
import com.selvolor.entity.Result;
import com.selvolor.entity.SearchKey;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;
import com.selvolor.player.BinderCtrl;
import com.selvolor.player.PlayCallImpl;
import com.selvolor.player.PlayStatus;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.ImgUtils;
import com.selvolor.tools.ToastUtils;
import com.selvolor.widget.TextGroup;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends ClickActivity implements
        AdapterView.OnItemClickListener {
    /**
     * mStatus holds one of these values or -1. The initial 0 and -1 match no state, so the next
     * onStatus call always gets through.
     */
    private static final int STATUS_NULL = 1;
    private static final int STATUS_TEXT = 2;
    private static final int STATUS_SEARCH = 3;

    private EditText etKey;
    private ListView lvKey;
    private SearchKeyAdapter mAdapter;
    private View lyRefer, pbSearch, lyRet, tvHot, lyHistory, lyPlay;
    private ImageView ivClear;
    private View vwLine;
    private TextGroup tgHistory;
    private TextGroup tgHot;
    private ViewPager vpRet;
    private BinderCtrl mBindCtrl;
    /**
     * Filled in place by SearchKey.query inside loadHistoryList and handed to tgHistory.
     */
    private List<String> mHistoryList = new ArrayList<>();
    private List<String> mKeyList = new ArrayList<>();
    private List<String> mHotList = new ArrayList<>();
    /**
     * Index 0 is All, 1 is Album and 2 is Music. The pager adapter, onStatus, playStatus and the
     * player callbacks all address fragments by these indexes.
     */
    private SearchRetBaseFrag[] mFrag = new SearchRetBaseFrag[3];
    private int mStatus;
    /**
     * Layout params of the tab indicator line. Its width is a third of the screen and its left
     * margin tracks the pager scroll.
     */
    private FrameLayout.LayoutParams mLp;
    /**
     * The latest song array reported by the player. The player counts as holding music when
     * element 0 or 1 is non-null.
     */
    private HabitMusic[] mMusic;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_search_main);

        etKey = (EditText) findViewById(R.id.et_key);
        etKey.addTextChangedListener(mTextWatcher);
        etKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The trimmed text is checked here, as the watcher does, so a key made only of
                // spaces is not searched.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = etKey.getText().toString();
                    if (key.trim().length() >= 1) {
                        onStatus(STATUS_SEARCH, key);
                    } else {
                        ToastUtils.showLongToast("请输入搜索内容");
                    }
                    // The search action is consumed even when the input is empty, so the keyboard
                    // does not act on it further.
                    return true;
                }
                return false;
            }
        });

        ivClear = (ImageView) findViewById(R.id.iv_clear);
        ivClear.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        lyHistory = findViewById(R.id.ly_history);
        findViewById(R.id.iv_delete).setOnClickListener(this);
        lyRefer = findViewById(R.id.ly_refer);
        tgHistory = (TextGroup) findViewById(R.id.tg_history);
        tgHistory.setOnClickListener(this);
        tvHot = findViewById(R.id.tv_hot);
        tgHot = (TextGroup) findViewById(R.id.tg_hot);
        tgHot.setOnClickListener(this);
        // The list is created again just before the adapter, so the field and the adapter share
        // this same instance.
        mKeyList = new ArrayList<>();
        mAdapter = new SearchKeyAdapter(this, mKeyList);
        lvKey = (ListView) findViewById(R.id.lv_key);
        lvKey.setOnItemClickListener(this);
        lvKey.setAdapter(mAdapter);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        vwLine = findViewById(R.id.ly_line);
        mLp = (FrameLayout.LayoutParams) vwLine.getLayoutParams();
        // The indicator spans one of the three tabs, e.g. a 1080 px screen gives a 360 px line.
        mLp.width = width / 3;
        vwLine.requestLayout();
        final TextView tvAll = (TextView) findViewById(R.id.tv_all);
        tvAll.setOnClickListener(this);
        final TextView tvAlbum = (TextView) findViewById(R.id.tv_album);
        tvAlbum.setOnClickListener(this);
        final TextView tvMusic = (TextView) findViewById(R.id.tv_music);
        tvMusic.setOnClickListener(this);
        mFrag[0] = new SearchRetAllFrag();
        mFrag[1] = new SearchRetAlbumFrag();
        mFrag[2] = new SearchRetMusicFrag();
        pbSearch = findViewById(R.id.pb_search);
        lyRet = findViewById(R.id.ly_ret);
        vpRet = (ViewPager) findViewById(R.id.vp_ret);
        vpRet.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFrag[position];
            }

            @Override
            public int getCount() {
                return mFrag.length;
            }

        });
        vpRet.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The margin follows the scroll: position 0 at offset 0.5 with a 360 px line gives
                // 180 px. A zero offset leaves the margin as it was, so the line is not reset at
                // rest.
                if (mLp != null && positionOffset != 0) {
                    mLp.leftMargin = (int) ((position + positionOffset) * mLp.width);
                    vwLine.setLayoutParams(mLp);
                }
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        // The selected tab takes one text color and the other two share another.
                        tvAll.setTextColor(0xff009FFF);
                        tvAlbum.setTextColor(0xff7C8297);
                        tvMusic.setTextColor(0xff7C8297);
                        break;
                    case 1:
                        tvAll.setTextColor(0xff7C8297);
                        tvAlbum.setTextColor(0xff009FFF);
                        tvMusic.setTextColor(0xff7C8297);
                        break;
                    case 2:
                        tvAll.setTextColor(0xff7C8297);
                        tvAlbum.setTextColor(0xff7C8297);
                        tvMusic.setTextColor(0xff009FFF);
                        break;
                }
                // The play bar depends on the selected tab's contents, so it is re-evaluated on
                // every page change.
                playStatus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        lyPlay = findViewById(R.id.ly_play);
        lyPlay.setOnClickListener(this);
        final ImageView ivPd = (ImageView) findViewById(R.id.iv_pd);
        final ImageView ivAlbum = (ImageView) findViewById(R.id.iv_album);
        mBindCtrl = new BinderCtrl(this, new PlayCallImpl() {
            @Override
            public void setImage(int page, PlayStatus status) {
                ImgUtils.setImage(SearchActivity.this, page, status, ivAlbum, ivPd);
            }

            @Override
            public void setRotate(float rotate) {
                ivAlbum.setRotation(rotate);
            }

            @Override
            public void onChanged(int page, HabitMusic[] music, PlayStatus[] status) {
                mMusic = music;
                // Only the All and Music tabs receive the first status, because the Album tab
                // lists no single songs.
                mFrag[0].setMusic(status[0]);
                mFrag[2].setMusic(status[0]);
                // A visible bar is left alone. Only a hidden bar is re-evaluated, since the player
                // may now hold music.
                if (lyPlay.getVisibility() == View.GONE) {
                    playStatus(vpRet.getCurrentItem());
                }
            }

            @Override
            public void onCollect(long[] ids, int collect) {
                // Collect changes reach only the All tab.
                mFrag[0].onCollect(ids, collect);
            }
        });

        // mStatus starts at 0, so this call always runs the empty-state branch: fragments are
        // cleared, tab 0 is selected and history is loaded.
        onStatus(STATUS_NULL, null);
        loadHistoryList();
        loadHotKeyList();
        testData();
    }

    @Override
    protected void onDestroy() {
        // The player binding is released before the activity finishes tearing down.
        mBindCtrl.onDestroy(this);
        super.onDestroy();
    }

    /**
     * The matching array slot is replaced with the given fragment, so later calls through mFrag
     * reach that instance. A fragment of any other type is ignored.
     */
    public void setFragment(SearchRetBaseFrag frag) {
        if (frag instanceof SearchRetAllFrag) {
            if (frag != mFrag[0]) {
                mFrag[0] = frag;
            }
        } else if (frag instanceof SearchRetAlbumFrag) {
            if (frag != mFrag[1]) {
                mFrag[1] = frag;
            }
        } else if (frag instanceof SearchRetMusicFrag) {
            if (frag != mFrag[2]) {
                mFrag[2] = frag;
            }
        }
    }

    @Override
    protected void doClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                etKey.getText().clear();
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.iv_delete:
                lyHistory.setVisibility(View.GONE);
                tgHistory.setVisibility(View.GONE);
                // This clears the stored history and hides the whole history section.
                SearchKey.delete(SearchActivity.this);
                break;
            case R.id.ly_play:
                // When the player holds music, this opens the player screen. Otherwise the current
                // tab's fragment decides what the bottom bar does.
                if (mMusic != null && (mMusic[0] != null || mMusic[1] != null)) {
                    ActivityCtrl.toPlayMainActivity(SearchActivity.this);
                } else {
                    mFrag[vpRet.getCurrentItem()].clickBottomPlay();
                }
                break;
            case R.id.tv_all:
                vpRet.setCurrentItem(0);
                break;
            case R.id.tv_album:
                vpRet.setCurrentItem(1);
                break;
            case R.id.tv_music:
                vpRet.setCurrentItem(2);
                break;
            case R.id.tv_key:
                // The tapped view's own text becomes the search key.
                onStatus(STATUS_SEARCH, ((TextView) v).getText().toString());
                break;
        }
    }

    public void setCurrentItem(int index) {
        vpRet.setCurrentItem(index);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onStatus(STATUS_SEARCH, mAdapter.getItem(position));
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The text is trimmed here, so input of only spaces counts as empty and returns to the
            // empty state.
            String key = editable.toString().trim();
            if (key.length() <= 0) {
                onStatus(STATUS_NULL, null);
            } else {
                onStatus(STATUS_TEXT, key);
            }
        }

    };

    private void onStatus(int status, String key) {
        // The network check comes first. Setting -1 makes a later retry with the same key count as
        // a new state.
        if (status == STATUS_SEARCH && !CommonUtil.isConnect(this)) {
            toast(R.string.network_not_connnect);
            mStatus = -1;
            return;
        }
        // A repeated state changes no views. While already typing, further edits only refresh the
        // suggestions, and a repeated search only shows a toast.
        if (mStatus == status) {
            Log.e(TAG, "status=" + status);
            if (status == STATUS_SEARCH) {
                ToastUtils.showLongToast("关键字没有变化");
            } else if (status == STATUS_TEXT) {
                onSearchKey(key);
            }
            return;
        }
        mStatus = status;
        switch (status) {
            case STATUS_NULL:
                ivClear.setVisibility(View.GONE);
                lyRefer.setVisibility(View.VISIBLE);
                lvKey.setVisibility(View.GONE);
                lyRet.setVisibility(View.GONE);
                // Leaving results clears all three fragments and moves both the pager and the
                // indicator back to the first tab.
                for (SearchRetBaseFrag frag : mFrag) {
                    frag.clear();
                }
                vpRet.setCurrentItem(0);
                mLp.leftMargin = 0;
                vwLine.setLayoutParams(mLp);
                loadHistoryList();
                break;
            case STATUS_TEXT:
                lvKey.setVisibility(View.VISIBLE);
                ivClear.setVisibility(View.VISIBLE);
                lyRefer.setVisibility(View.GONE);
                lyRet.setVisibility(View.GONE);
                onSearchKey(key);
                break;
            case STATUS_SEARCH:
                lyRet.setVisibility(View.VISIBLE);
                ivClear.setVisibility(View.VISIBLE);
                lyRefer.setVisibility(View.GONE);
                lvKey.setVisibility(View.GONE);
                vpRet.setCurrentItem(0);
                playStatus(vpRet.getCurrentItem());

                // The watcher is detached while the text is set, so setText does not fire
                // afterTextChanged and switch back to the typing state. The cursor is then placed
                // at the end.
                etKey.removeTextChangedListener(mTextWatcher);
                etKey.setText(key);
                etKey.setSelection(key.length());
                etKey.addTextChangedListener(mTextWatcher);
                // The field stays disabled until the search callback re-enables it, on success or
                // failure.
                etKey.setEnabled(false);

                onSearch(key);
                break;
        }
    }

    private void playStatus(int index) {
        // The bar hides only when the current tab is empty and the player holds nothing; either
        // condition alone keeps it visible.
        if (mFrag[index].isEmpty() && (mMusic == null || (mMusic[0] == null && mMusic[1] == null))) {
            lyPlay.setVisibility(View.GONE);
        } else {
            lyPlay.setVisibility(View.VISIBLE);
        }
    }

    public boolean isSearching() {
        // A visible progress bar means a request from onSearch has not yet been answered.
        return pbSearch.getVisibility() == View.VISIBLE;
    }

    private void onSearch(String key) {
        vpRet.setVisibility(View.GONE);
        // Results stay hidden behind the progress bar until the response callback swaps them back.
        pbSearch.setVisibility(View.VISIBLE);

        // The key is saved to history before the request is sent, so it is kept even if the search
        // fails.
        SearchKey.add(this, key);
        JSONObject json = new JSONObject();
        json.put("keyword", key);
        json.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        OkHttpManager.instance().postAsync(Constants.URL_SEARCH_KEY, json, new Callback() {

            @Override
            public void onResponse(final Result result) {
                // A result code of 0 is the only success case. The lists are parsed on the
                // callback thread, and only the UI work is posted.
                if (result != null && result.getResultCode() == 0) {
                    final List<HabitTheme> albumList = new ArrayList<>();
                    final JSONObject data = result.getData();
                    final List<HabitMusic> musicList = new ArrayList<>();
                    if (data.containsKey("albumList")) {
                        List<HabitTheme> themes = JSON.parseArray(
                                data.getString("albumList"), HabitTheme.class);
                        if (themes.size() > 0) {
                            // Only the first album gets a group label, presumably so the list can
                            // show one header above the group.
                            themes.get(0).setGroupName("专辑");
                        }
                        albumList.addAll(themes);
                    }
                    // This stores the share base that MusicShareActivity.getShareUrl prefixes to
                    // album and song ids.
                    MyApplication.getInstance().setMusicShareUrl(data.getString("musicUrl"));
                    if (data.containsKey("songList")) {
                        List<HabitMusic> songs = JSON.parseArray(
                                data.getString("songList"), HabitMusic.class);
                        if (songs.size() > 0) {
                            songs.get(0).setGroupName("单曲");
                            // Songs are numbered from 1 in response order.
                            for (int i = 0; i < songs.size(); i++) {
                                songs.get(i).setIdx(i + 1);
                            }
                        }
                        musicList.addAll(songs);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Object> list = new ArrayList<>();
                            int sum = albumList.size();
                            // The All tab gets at most three albums followed by at most three
                            // songs. For example, 5 albums and 2 songs give 3 albums then 2 songs,
                            // 5 items in all.
                            if (sum >= 3) {
                                sum = 3;
                            }
                            for (int i = 0; i < sum; i++) {
                                list.add(albumList.get(i));
                            }
                            sum = musicList.size();
                            if (sum >= 3) {
                                sum = 3;
                            }
                            for (int i = 0; i < sum; i++) {
                                list.add(musicList.get(i));
                            }

                            vpRet.setVisibility(View.VISIBLE);
                            pbSearch.setVisibility(View.GONE);
                            mFrag[0].setList(list);
                            // The Album and Music tabs get the full lists, not the capped ones.
                            mFrag[1].setList(albumList);
                            mFrag[2].setList(musicList);
                            playStatus(vpRet.getCurrentItem());

                            etKey.setEnabled(true);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vpRet.setVisibility(View.VISIBLE);
                            pbSearch.setVisibility(View.GONE);

                            etKey.setEnabled(true);
                            // On failure the fragments keep their previous lists. Setting -1 lets
                            // the same key be searched again.
                            mStatus = -1;
                        }
                    });
                }
            }
        });
    }

    private void onSearchKey(String key) {
        // suggestions: the history and hot words that contain the typed text
        mKeyList.clear();
        for (String w : mHistoryList) {
            if (w.contains(key)) {
                mKeyList.add(w);
            }
        }
        for (String w : mHotList) {
            if (w.contains(key) && !mKeyList.contains(w)) {
                mKeyList.add(w);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void loadHistoryList() {
        // The shared list is refilled from storage, and the history section shows only when at
        // least one key exists.
        SearchKey.query(SearchActivity.this, mHistoryList);
        if (mHistoryList.size() >= 1) {
            lyHistory.setVisibility(View.VISIBLE);
            tgHistory.setVisibility(View.VISIBLE);
            tgHistory.setTextList(mHistoryList);
        } else {
            lyHistory.setVisibility(View.GONE);
            tgHistory.setVisibility(View.GONE);
        }
    }

    private void loadHotKeyList() {
        JSONObject json = new JSONObject();
        // Hot keywords are requested once at startup for the current device.
        json.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        OkHttpManager.instance()

                .postAsync(Constants.URL_SEARCH_REFER, json, new Callback() {
                    @Override
                    public void onResponse(final Result result) {
                        if (result != null && result.getResultCode() == 0) {
                            final JSONObject data = result.getData();
                            if (data.containsKey("searchSuggestList")) {
                                JSONArray suggestions = data.getJSONArray("searchSuggestList");
                                int sum = suggestions.size();
                                if (sum >= 1) {
                                    final List<String> keys = new ArrayList<>();
                                    for (int i = 0; i < sum; i++) {
                                        keys.add(suggestions.getString(i));
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tgHot.setTextList(keys);
                                            mHotList = keys;
                                        }
                                    });
                                    // The early return skips hideHot after a successful fill. A
                                    // missing key, an empty list or a failed request all hide the
                                    // hot section instead.
                                    return;
                                }
                            }
                            hideHot();
                        } else {
                            hideHot();
                        }
                    }

                    private void hideHot() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvHot.setVisibility(View.GONE);
                                tgHot.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    private void testData() {
    }
}
