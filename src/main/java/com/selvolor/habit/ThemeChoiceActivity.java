/*
 * Dialog-style screen with two choices, favorites or recommended, each opening the theme detail
 * screen for a theme built here from a title and an album uid. Whatever result that screen returns
 * goes unchanged to this screen's caller, and then this screen closes. Cancel or a tap on the
 * empty area closes it without setting a result.
 */
package com.selvolor.habit;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.ClickActivity;
import com.selvolor.entity.Basic;
import com.selvolor.entity.HabitTheme;

public class ThemeChoiceActivity extends ClickActivity implements View.OnClickListener {
    private View lyRoot;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dg_habit_ring_choice);

        findViewById(R.id.iv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_collect).setOnClickListener(this);
        findViewById(R.id.tv_recommend).setOnClickListener(this);
        findViewById(R.id.vw_empty).setOnClickListener(this);

        lyRoot = findViewById(R.id.ly_root);
    }

    /**
     * Relays the detail screen's result code and data to this activity's caller, then leaves
     * through onBackPressed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        onBackPressed();
    }

    @Override
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.tv_collect:
                choiceTheme("收藏", 1);
                break;
            case R.id.tv_recommend:
                choiceTheme("推荐", 2);
                break;
            case R.id.iv_cancel:
            // The empty area outside the panel dismisses the screen the same way as cancel.
            case R.id.vw_empty:
                finish();
                break;
        }
    }

    /**
     * The title and album uid (1 for 收藏, 2 for 推荐) go on a new HabitTheme, which is sent with the
     * argument 1 and the k_list string list from this activity's intent.
     */
    private void choiceTheme(String title, long albumUid) {
        HabitTheme theme = new HabitTheme(Basic.THEME_COLLECT);
        theme.setTitle(title);
        theme.setAlbumUid(albumUid);
        ActivityCtrl.toThemeDetailActivity(this, theme, Basic.AC_THEME_UPDATE,
                getIntent().getStringArrayListExtra("k_list"));
        // Only the root layout is hidden; the activity stays alive so it can receive
        // onActivityResult and pass the result back.
        lyRoot.setVisibility(View.GONE);
    }
}
