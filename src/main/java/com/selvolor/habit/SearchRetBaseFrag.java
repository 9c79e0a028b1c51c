/*
 * Common base of the search result tabs. Each tab owns mObjList and shares it by reference with
 * its SearchRetAdapter, so setList and clear edit it in place and then notify the adapter.
 * onViewCreated wires the list view, updates the no-result text and registers the fragment with
 * the host, which must be a SearchActivity. setMusic passes playback changes down to the adapter,
 * and onCollect passes favorite changes down to the list.
 */
package com.selvolor.habit;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.entity.HabitMusic;
import com.selvolor.player.PlayStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class SearchRetBaseFrag extends Fragment implements AdapterView.OnItemClickListener {
    protected final String TAG = getClass().getSimpleName();
    protected TextView tvRet;
    protected SearchRetAdapter mAdapter;
    protected List<Object> mObjList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.habit_search_ret, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        // The adapter receives mObjList itself, so later in-place edits show up after
        // notifyDataSetChanged.
        mAdapter = new SearchRetAdapter(getActivity(), mObjList);
        ListView lv = (ListView) v.findViewById(R.id.lv_ret);
        lv.setOnItemClickListener(this);
        lv.setAdapter(mAdapter);
        lv.setDivider(null);
        tvRet = (TextView) v.findViewById(R.id.tv_ret);
        // setResult does nothing until tvRet exists, so calling it here applies the right
        // visibility for results set before the view was created.
        setResult();

        FragmentActivity acy = getActivity();
        if (acy != null) {
            ((SearchActivity) acy).setFragment(this);
        }
    }

    /**
     * Plays from a random song, so the list must hold at least one HabitMusic: with none,
     * nextInt(0) throws IllegalArgumentException.
     */
    public void clickBottomPlay() {
        Random random = new Random();
        ArrayList<HabitMusic> list = new ArrayList<>();
        for (Object o : mObjList) {
            if (o instanceof HabitMusic) {
                list.add((HabitMusic) o);
            }
        }
        HabitMusic music = list.get(random.nextInt(list.size()));
        PlayStatus.clickListPlay(getActivity(), 0, 0, list,
                music.getIdx() - 1, null);
    }

    /**
     * For each uid, sets the favorite flag on the first song with that uid and stops searching for
     * it; the rows are not redrawn here.
     */
    public void onCollect(long[] uidList, int favorite) {
        for (long uid : uidList) {
            for (Object o : mObjList) {
                if (o instanceof HabitMusic) {
                    HabitMusic m = (HabitMusic) o;
                    if (m.getSongUid() == uid) {
                        m.setFavorite(favorite);
                        break;
                    }
                }
            }
        }
    }

    public void setMusic(PlayStatus ps) {
        if (mAdapter != null) {
            mAdapter.setMusic(ps);
        }
    }

    /**
     * Copies the items into the existing list instead of replacing it, which keeps the adapter's
     * reference valid.
     */
    public void setList(List<?> list) {
        mObjList.clear();
        mObjList.addAll(list);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        setResult();
    }

    public void clear() {
        mObjList.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        setResult();
    }

    /**
     * The no-result text shows only when the list is empty and no search is running, or when there
     * is no activity; otherwise it is hidden.
     */
    private void setResult() {
        if (tvRet == null) {
            return;
        }
        SearchActivity acy = (SearchActivity) getActivity();
        if (mObjList.isEmpty() && (acy == null || !acy.isSearching())) {
            tvRet.setVisibility(View.VISIBLE);
        } else {
            tvRet.setVisibility(View.GONE);
        }
    }

    public boolean isEmpty() {
        return mObjList.size() <= 0;
    }
}
