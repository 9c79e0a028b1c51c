/*
 * Album tab of the search results: sets its own no-result text and, on a tap, opens the theme
 * detail screen for that theme with the argument 3.
 */
package com.selvolor.habit;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import com.selvolor.activity.ActivityCtrl;
import com.selvolor.entity.Basic;
import com.selvolor.entity.HabitTheme;

public class SearchRetAlbumFrag extends SearchRetBaseFrag {
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        tvRet.setText("没有搜索到相关的专辑信息");
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The cast assumes every item in this tab's list is a HabitTheme.
        HabitTheme theme = (HabitTheme) mAdapter.getItem(pos);
        ActivityCtrl.toThemeDetailActivity(getActivity(), theme, Basic.AC_THEME_QUERY);
    }
}
