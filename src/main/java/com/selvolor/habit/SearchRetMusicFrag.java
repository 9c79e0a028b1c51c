/*
 * Song tab of the search results: shows its own no-result text and, on a tap, plays the whole
 * result list starting at the tapped row.
 */
package com.selvolor.habit;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import com.selvolor.entity.HabitMusic;
import com.selvolor.player.PlayStatus;

import java.util.ArrayList;
import java.util.List;

public class SearchRetMusicFrag extends SearchRetBaseFrag {
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        tvRet.setText("没有搜索到相关的歌曲信息");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        ArrayList<HabitMusic> list = new ArrayList<>();
        // The raw cast assumes every item in this tab is a HabitMusic, which lets the row position
        // serve directly as the start index.
        for (HabitMusic music : (List<HabitMusic>) (List) mObjList) {
            list.add(music);
        }
        PlayStatus.clickListPlay(getActivity(), 0, 0, list, pos, null);
    }
}
