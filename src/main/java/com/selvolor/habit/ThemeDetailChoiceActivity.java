/*
 * Lets the user pick songs from a theme album for a habit and returns the picked song uids and the
 * theme as the activity result. The screen opens in check mode. The right button opens the theme
 * list, and a chosen theme with a different album replaces the current one and reloads its songs.
 * Albums 1 and 2 get a different header without the batch and right buttons. The add button either
 * returns at once or first asks to confirm replacing the existing content.
 */
package com.selvolor.habit;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.entity.Basic;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.HabitTheme;
import com.selvolor.player.PlayStatus;

import java.util.ArrayList;

public class ThemeDetailChoiceActivity extends ThemeDetailBaseActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The inner test repeats the outer one, so within this branch the back icon, title
      // background, line and title end as the inner block sets them. The color 0xffffff has zero
      // alpha, so the background is transparent. Album 2 also swaps the collect image.
      if (mTheme != null && (mTheme.getAlbumUid() == 1 || mTheme.getAlbumUid() == 2)) {
         mAdapter.setMoreIcon(R.drawable.delete);
         ivBack.setImageResource(R.drawable.back_gray);
         lyTitle.setBackgroundColor(0xffffffff);
         vwLine.setVisibility(View.VISIBLE);
         lyTheme.setVisibility(View.GONE);
         tvTitle.setText("详情");
         if (mTheme.getAlbumUid() == 1 || mTheme.getAlbumUid() == 2) {
            ivBack.setImageResource(R.drawable.back_white);
            lyTitle.setBackgroundColor(0xffffff);
            ivCollect.setVisibility(View.VISIBLE);
            vwLine.setVisibility(View.GONE);
            tvTitle.setText(null);
            if (mTheme.getAlbumUid() == 2) {
               ivCollect.setImageResource(R.drawable.my_refer);
            }
         }
         tvRight.setVisibility(View.GONE);
         tvBatch.setVisibility(View.GONE);
      } else {
         tvRight.setTextColor(0xffffffff);
         lyTheme.setVisibility(View.VISIBLE);
         setRight(tvRight, "更改主题");
      }
      // The action row is hidden for every theme.
      lyAction.setVisibility(View.GONE);

      // Opens in check mode. loadOver reapplies the mode after the songs arrive.
      onCheckedChanged(true);
   }

   /**
    * Collects the uids of checked songs in list order; with nothing checked the list is empty. It
    * returns them with the current theme and closes the screen.
    */
   @Override
   protected void setHabitAlbum() {
      ArrayList<String> list = new ArrayList<>();
      for (HabitMusic music : mMusicList) {
         if (music.isChecked()) {
            list.add(String.valueOf(music.getSongUid()));
         }
      }
      Intent intent = new Intent();
      intent.putStringArrayListExtra("k_list", list);
      intent.putExtra("k_theme", mTheme);
      setResult(RESULT_OK, intent);
      onBackPressed();
   }

   @Override
   protected void doClick(View v) {
      switch (v.getId()) {
         case R.id.tv_total: {
            // The toggle direction is read from the label itself. A label other than these two
            // leaves the checks alone but still refreshes the counter.
            if (mAdapter.isCheckState()) {
               String total = tvTotal.getText().toString();
               if ("全选".equals(total)) {
                  for (HabitMusic music : mMusicList) {
                     music.setChecked(true);
                  }
                  tvTotal.setText("全不选");
               } else if ("全不选".equals(total)) {
                  for (HabitMusic music : mMusicList) {
                     music.setChecked(false);
                  }
                  tvTotal.setText("全选");
               }
               mAdapter.notifyDataSetChanged();
               resetChoiceNum();
            }
            break;
         }
         case R.id.tv_batch: {
            onCheckedChanged(!mAdapter.isCheckState());
            break;
         }
         // Returns directly when the theme's album matches the source album, or when the current
         // theme's type is neither 1 nor 2. Otherwise, for example with source album 5 and a
         // chosen album 7 of type 2, it asks for confirmation. If both themes are null, it only
         // logs.
         case R.id.tv_add: {
            if (mThemeSrc == null) {
               if (mTheme == null) {
                  Log.e(TAG, "主题均为空");
                  break;
               }
               if (mTheme.getType() != 1 && mTheme.getType() != 2) {
                  setHabitAlbum();
                  break;
               }
            } else {
               if (mTheme != null) {
                  if (mTheme.getAlbumUid() == mThemeSrc.getAlbumUid()) {
                     Log.i(TAG, "同一主题, 主题未变");
                     setHabitAlbum();
                     break;
                  } else if (mTheme.getType() != 1 && mTheme.getType() != 2) {
                     setHabitAlbum();
                     break;
                  }
               }
            }

            showHabitDg();
            break;
         }
         case R.id.tv_right: {
            // 更改主题; with no theme yet, the custom themes (type 3)
            ActivityCtrl.toThemeListActivity(this, mTheme == null ? 3 : mTheme.getType(), Basic.AC_THEME_CHOICE);
            break;
         }
         default:
            super.doClick(v);
            break;
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode != RESULT_OK || data == null) {
         return;
      }

      switch (requestCode) {
         // The superclass has already handled collect and save results for this code. A chosen
         // theme replaces mTheme only when its album differs. mThemeSrc stays unchanged so the add
         // button can detect the change, and the current check mode is kept.
         case 11: {
            int action = data.getIntExtra("k_action", 0);
            if (action == Basic.AC_THEME_CHOICE) {
               // 更改主题
               HabitTheme theme = data.getParcelableExtra("k_theme");
               if (mTheme == null || mTheme.getAlbumUid() != theme.getAlbumUid()) {
                  mTheme = theme;
                  setThemeInfo();
                  loadAlbumSongList();
               }
            }
            break;
         }
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (position <= 0) {
         return;
      }
      // Converts the position to a list index, skipping the header.
      position--;

      if (mAdapter.isCheckState()) {
         final HabitMusic music = mAdapter.getItem(position);
         music.setChecked(!music.isChecked());
         mAdapter.notifyDataSetChanged();
         resetChoiceNum();
      } else {
         if (mAdapter.isPlaying(position)) {
            return;
         }
         final long albumId = mTheme == null ? 0 : mTheme.getAlbumUid();
         final String albumName = mTheme == null ? null : mTheme.getIcon();
         // Passes a copy of the list, so clearing mMusicList on a later load does not change the
         // list handed to playback. A missing theme yields album id 0, and the theme icon is
         // passed as the last argument.
         PlayStatus.clickListPlay(this, 0, albumId, new ArrayList<HabitMusic>(mMusicList),
            position, albumName);
      }
   }

   /**
    * Entering check mode hides the play bar, shows the counter, and lets resetChoiceNum set the
    * add button and total label. Leaving only acts while the batch button is shown. For albums 1
    * and 2, where it is hidden, the screen stays in check mode. isShown is false until the header
    * is attached to a window, so the call made during onCreate changes nothing.
    */
   @Override
   protected void onCheckedChanged(boolean checked) {
      if (checked) {
         tvBatch.setText("取消");
         tvTotal.setText(R.string.choice_all);
         lyPlay.setVisibility(View.GONE);
         tvChoice.setVisibility(View.VISIBLE);
         mAdapter.setCheckState(true);

         resetChoiceNum();
      } else {
         if (tvBatch.isShown()) {
            tvBatch.setText("添加");
            tvTotal.setText(getString(R.string.music_total, mMusicList.size()));
            lyPlay.setVisibility(View.VISIBLE);
            tvAdd.setVisibility(View.GONE);
            tvChoice.setVisibility(View.GONE);
            mAdapter.setCheckState(false);
         }
      }
   }
}
