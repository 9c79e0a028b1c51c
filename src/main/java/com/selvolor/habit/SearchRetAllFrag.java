/*
 * Combined results tab: turns on group headers in the shared adapter. On a tap it either opens a
 * theme's detail screen or plays the songs pulled out of the mixed results, starting at the tapped
 * song.
 */
package com.selvolor.habit;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import com.selvolor.activity.ActivityCtrl;
import com.selvolor.entity.Basic;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.HabitTheme;
import com.selvolor.player.PlayStatus;

import java.util.ArrayList;

public class SearchRetAllFrag extends SearchRetBaseFrag {
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        tvRet.setText("没有搜索到相关的任何信息");
        // This must come after super.onViewCreated, which creates mAdapter.
        mAdapter.setGroup(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        Object obj = mAdapter.getItem(pos);
        if (obj instanceof HabitTheme) {
            HabitTheme theme = (HabitTheme) obj;
            ActivityCtrl.toThemeDetailActivity(getActivity(), theme, Basic.AC_THEME_QUERY);
        } else if (obj instanceof HabitMusic) {
            HabitMusic music = (HabitMusic) obj;
            ArrayList<HabitMusic> list = new ArrayList<>();
            // Only songs go into the play list, and the row position also counts themes, so the
            // start index comes from music.getIdx() - 1; for example the song with idx 1 starts at
            // 0.
            for (Object o : mObjList) {
                if (o instanceof HabitMusic) {
                    list.add((HabitMusic) o);
                }
            }
            PlayStatus.clickListPlay(getActivity(), 0, 0, list, music.getIdx() - 1, null);
        }
    }

    @Override
    public boolean isEmpty() {
        // Empty here means no songs, so a list that holds only themes counts as empty.
        for (Object o : mObjList) {
            if (o instanceof HabitMusic) {
                return false;
            }
        }
        return true;
    }
}
