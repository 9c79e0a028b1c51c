/*
 * Builds a habit theme detail screen: a list header with the theme's icon, name and summary, the
 * theme album's song list fetched from the server, a collect icon, and a play bar driven by the
 * player binding. onCreate reads the theme, preselected song ids and an action code from the
 * intent, wires the header, sizes the retry panel once layout heights are known, and starts the
 * load. The network callback hands the parsed songs to loadOver, which refills the shared
 * mMusicList on the UI thread. Subclasses supply onCheckedChanged for check-mode UI and may
 * override setHabitAlbum, which the confirm dialog calls.
 */
package com.selvolor.habit;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.ClickActivity;
import com.selvolor.entity.Basic;
import com.selvolor.entity.Constants;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.HabitTheme;
import com.selvolor.entity.Result;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;
import com.selvolor.player.BinderCtrl;
import com.selvolor.player.PlayCallImpl;
import com.selvolor.player.PlayStatus;
import com.selvolor.settings.BindDeviceActivity;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.ImgUtils;
import com.selvolor.view.BaseDialog;
import com.selvolor.view.DetailView;

import java.util.ArrayList;
import java.util.List;

public abstract class ThemeDetailBaseActivity extends ClickActivity implements AdapterView.OnItemClickListener {
   protected View lyTheme;
   protected View lyAction;
   protected TextView tvCollect;
   protected View lyTitle;
   protected TextView tvTotal;
   protected TextView tvChoice;
   protected TextView tvBatch;
   protected TextView tvAdd;
   protected View vwLine;
   protected TextView tvRight;
   protected ImageView ivBack;
   protected TextView tvTitle;
   protected ImageView ivCollect;
   protected ImageView ivTheme;
   protected TextView tvName;
   protected DetailView tvSmy;
   protected ImageView ivAlbum;
   protected View lyPlay;
   private View lyRetry;

   /**
    * Theme the screen was opened with. It keeps that reference when mTheme is replaced later, so
    * subclasses can tell whether the theme changed.
    */
   protected HabitTheme mThemeSrc;
   protected HabitTheme mTheme;
   /**
    * Song uids as strings from the intent. After each successful load, a song is checked exactly
    * when its uid is in this list. When it is null, the checked flags stay as parsed.
    */
   protected ArrayList<String> mSongIdList;
   protected int mAction;
   protected ThemeMusicAdapter mAdapter;
   protected List<HabitMusic> mMusicList;
   /**
    * Collect state for the whole album, 1 or 0. It is set from the server on load and recomputed
    * by doCollect. It picks the collect icon and the wording of the failure toast.
    */
   protected int mCollect;

   private BinderCtrl mBindCtrl;
   private Dialog mBindDg;
   private Dialog mHabitDg;
   /**
    * Both heights are measured once, at the first pre-draw where the view has a nonzero height.
    * Zero means not yet measured.
    */
   private int mAlbumTopHeight;
   private int mContentHeight;

   /**
    * Each pre-draw listener removes itself once its view has a height of at least 1, records it,
    * and calls resetRetryHeight. That call only acts after both heights are known, so the order of
    * the two measurements does not matter.
    */
   private void initRetry(View headView) {
      lyRetry = findViewById(R.id.ly_retry);
      lyRetry.setVisibility(View.GONE);
      findViewById(R.id.tv_retry).setOnClickListener(this);

      View albumTop = headView.findViewById(R.id.ly_album_top);
      albumTop.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
         @Override
         public boolean onPreDraw() {
            if (albumTop.getHeight() >= 1) {
               albumTop.getViewTreeObserver().removeOnPreDrawListener(this);
               mAlbumTopHeight = albumTop.getHeight();
               resetRetryHeight();
            }
            // Returning true lets the frame draw even while the height is still 0, so the listener
            // simply waits for a later frame.
            return true;
         }
      });

      final View contentView = findViewById(R.id.ly_content);
      contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
         @Override
         public boolean onPreDraw() {
            if (contentView.getHeight() >= 1) {
               contentView.getViewTreeObserver().removeOnPreDrawListener(this);
               mContentHeight = contentView.getHeight();
               resetRetryHeight();
            }
            return true;
         }
      });
   }

   /**
    * Fits the retry panel into the space below the album header, minus 60dp. Example: content 1800
    * px, album top 600 px and density 3 give 1800 - 600 - 180 = 1020 px. While either height is
    * still 0, it only logs.
    */
   private void resetRetryHeight() {
      if (mContentHeight > 0 && mAlbumTopHeight > 0) {
         final float density = getResources().getDisplayMetrics().density;
         // The dp margin is converted to pixels, and the cast truncates any fraction.
         int height = (int) (mContentHeight - mAlbumTopHeight - 60 * density);
         lyRetry.getLayoutParams().height = height;
         lyRetry.requestLayout();

         Log.d(TAG, "height=" + height);
      } else {
         Log.e(TAG, "mContentHeight =" + mContentHeight + ", mAlbumTopHeight=" + mAlbumTopHeight);
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.habit_music_choice);

      // The extras are read before the views are set up, because the batch and plus controls below
      // depend on the theme type.
      mTheme = getIntent().getParcelableExtra("k_theme");
      mThemeSrc = mTheme;
      mSongIdList = getIntent().getStringArrayListExtra("k_list");
      mAction = getIntent().getIntExtra("k_action", 0);

      ListView lvMusic = findViewById(R.id.lv_music);
      View headView = getLayoutInflater().inflate(R.layout.habit_music_choice_head, lvMusic, false);

      lyTheme = headView.findViewById(R.id.ly_theme);
      lyAction = headView.findViewById(R.id.ly_action);
      tvCollect = headView.findViewById(R.id.tv_collect);
      tvCollect.setOnClickListener(this);
      lyTitle = headView.findViewById(R.id.ly_title);
      lyTitle.setBackgroundColor(0xff6a7384);

      TextView tvShare = headView.findViewById(R.id.tv_share);
      tvShare.setOnClickListener(this);
      tvTotal = headView.findViewById(R.id.tv_total);
      tvTotal.setOnClickListener(this);
      tvChoice = headView.findViewById(R.id.tv_choice);
      tvChoice.setVisibility(View.GONE);
      tvBatch = headView.findViewById(R.id.tv_batch);
      tvBatch.setOnClickListener(this);

      TextView tvPlus = headView.findViewById(R.id.tv_plus);
      // For themes whose type is neither 1 nor 2, the batch button is hidden and plus is disabled.
      // A null theme leaves plus enabled.
      if (mTheme != null && mTheme.getType() != 2 && mTheme.getType() != 1) {
         tvBatch.setVisibility(View.GONE);
         tvPlus.setEnabled(false);
      } else {
         tvPlus.setEnabled(true);
      }
      tvPlus.setOnClickListener(this);
      tvAdd = findViewById(R.id.tv_add);
      tvAdd.setOnClickListener(this);
      tvAdd.setVisibility(View.GONE);
      vwLine = headView.findViewById(R.id.vw_line);
      vwLine.setVisibility(View.GONE);

      tvRight = headView.findViewById(R.id.tv_right);
      ivBack = headView.findViewById(R.id.iv_back);
      ivBack.setImageResource(R.drawable.back_white);
      ivBack.setOnClickListener(this);
      tvTitle = headView.findViewById(R.id.tv_title);
      tvTitle.setText(null);
      ivCollect = headView.findViewById(R.id.iv_collect);
      ivTheme = headView.findViewById(R.id.iv_theme);
      tvName = headView.findViewById(R.id.tv_name);
      tvSmy = headView.findViewById(R.id.tv_smy);
      final ImageView ivPd = findViewById(R.id.iv_pd);
      ivAlbum = findViewById(R.id.iv_album);
      lyPlay = findViewById(R.id.ly_play);
      lyPlay.setOnClickListener(this);

      // loadOver clears and refills this same list instance instead of assigning a new one, then
      // notifies the adapter.
      mMusicList = new ArrayList<>();
      mAdapter = new ThemeMusicAdapter(this, mMusicList, mTheme);
      lvMusic.setOnItemClickListener(this);
      // The header occupies list position 0, which is why onItemClick shifts positions by one.
      lvMusic.addHeaderView(headView);
      lvMusic.setAdapter(mAdapter);
      lvMusic.setDivider(null);

      // Needs headView, and must run before reloadSongList, because loadAlbumSongList touches lyRetry.
      initRetry(headView);

      setThemeInfo();
      reloadSongList();

      // Player callbacks rotate and swap the album art, pass the first play status to the adapter,
      // and route collect changes from the player into doCollect.
      mBindCtrl = new BinderCtrl(this, new PlayCallImpl() {
         @Override
         public void setRotate(float rotate) {
            ivAlbum.setRotation(rotate);
         }

         @Override
         public void setImage(int stateChanged, PlayStatus playStatus) {
            ImgUtils.setImage(ThemeDetailBaseActivity.this, stateChanged, playStatus, ivAlbum, ivPd);
         }

         @Override
         public void onChanged(int stateChanged, HabitMusic[] music, PlayStatus[] playStatus) {
            mAdapter.setMusic(playStatus[0]);
         }

         @Override
         public void onCollect(long[] songUids, int collect) {
            doCollect(songUids, collect);
         }
      });
   }

   @Override
   protected void onDestroy() {
      mBindCtrl.onDestroy(this);
      super.onDestroy();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only an OK result with data for request code 11 is handled here. Subclasses call this
      // first and then handle the same code themselves.
      if (resultCode != RESULT_OK || requestCode != 11
          || data == null) {
         return;
      }

      int action = data.getIntExtra("k_action", 0);
      switch (action) {
         case Basic.AC_COLLECT_UPDATE: {
            // 收藏音乐
            HabitMusic changedMusic = data.getParcelableExtra("k_music");
            // Matching is by song uid; only the first match is updated. The rows and the collect
            // state follow the change.
            doCollect(new long[]{changedMusic.getSongUid()}, changedMusic.getFavorite());
            mAdapter.notifyDataSetChanged();
         }
         break;
         case Basic.AC_THEME_SAVE: {
            // A saved habit leaves check mode.
            onCheckedChanged(false);
         }
         break;
         default:
      }
   }

   @Override
   protected void doClick(View v) {
      // Clicks not listed here are ignored. The subclass handles its own ids first and falls back
      // to this method.
      switch (v.getId()) {
         case R.id.ly_play:
            // 去播放
            ActivityCtrl.toPlayMainActivity(this);
            break;
         case R.id.tv_retry:
            // Without a connection it only shows a toast, and the retry panel stays visible.
            if (!CommonUtil.isConnect(this)) {
               toast(R.string.network_not_connnect);
            } else {
               reloadSongList();
            }
            break;
         default:
            break;
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Position 0 is the header row. List index = position - 1.
      if (position <= 0) {
         return;
      }

      if (mAdapter.isCheckState()) {
         final HabitMusic music = mAdapter.getItem(position - 1);
         music.setChecked(!music.isChecked());
         mAdapter.notifyDataSetChanged();
         resetChoiceNum();
      }
   }

   /**
    * Counts the checked songs, updates the counter, and shows the add button only when at least
    * one song is checked. In check mode it sets the total label: 5 of 5 checked gives "全不选", and 3
    * of 5 gives "全选". An empty list counts as all checked (0 == 0).
    */
   public void resetChoiceNum() {
      int num = 0;
      for (HabitMusic music : mMusicList) {
         if (music.isChecked()) {
            num++;
         }
      }
      tvChoice.setText(getString(R.string.choice_num, num));

      if (num >= 1) {
         tvAdd.setVisibility(View.VISIBLE);
      } else {
         tvAdd.setVisibility(View.GONE);
      }

      if (mAdapter.isCheckState()) {
         if (num == mMusicList.size()) {
            tvTotal.setText("全不选");
         } else {
            tvTotal.setText("全选");
         }
      }
   }

   /**
    * With a null theme the header keeps its current content. Glide shows the default drawable
    * while loading or on error, and caches both the source and the resized image.
    */
   protected void setThemeInfo() {
      if (mTheme != null) {
         Log.i(TAG, "name=" + mTheme.getTitle() + ", smy=" + mTheme.getDescription());

         RequestOptions options = new RequestOptions()
                                      .placeholder(R.drawable.def)
                                      .error(R.drawable.def)
                                      .diskCacheStrategy(DiskCacheStrategy.ALL);
         Glide.with(this).load(mTheme.getIcon()).apply(options).into(ivTheme);

         tvName.setText(mTheme.getTitle());
         tvSmy.setText(mTheme.getDescription());
      }
   }

   /**
    * For each uid, only the first song with that uid gets the new favorite value. mCollect then
    * becomes 1 only if every song has favorite 1: with 4 songs, 3 favorited gives 0. An empty list
    * gives 1. runOnUiThread lets player callbacks call this from any thread.
    */
   protected void doCollect(long[] songUids, int collect) {
      for (long songUid : songUids) {
         for (HabitMusic music : mMusicList) {
            if (music.getSongUid() == songUid) {
               music.setFavorite(collect);
               break;
            }
         }
      }

      int favoriteCount = 0;
      for (HabitMusic music : mMusicList) {
         if (music.getFavorite() == 1) {
            favoriteCount++;
         }
      }

      mCollect = favoriteCount == mMusicList.size() ? 1 : 0;
      final boolean isCollect = mCollect == 1;
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            int id = isCollect ? R.drawable.collect_yes : R.drawable.collect_no;
            tvCollect.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);
         }
      });
   }

   /**
    * Leaves check mode before fetching, so the selection UI is reset along with the list.
    */
   private void reloadSongList() {
      onCheckedChanged(false);
      loadAlbumSongList();
   }

   protected void loadAlbumSongList() {
      // The collect button stays disabled until loadOver or collectOver re-enables it, so it
      // cannot act while the list is loading.
      tvCollect.setEnabled(false);
      if (mTheme == null) {
         tvCollect.setEnabled(true);
         return;
      }

      lyRetry.setVisibility(View.GONE);
      showLoadDialog();
      JSONObject params = new JSONObject();
      params.put("albumUid", mTheme.getAlbumUid());
      params.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
      OkHttpManager.instance().postAsync(Constants.URL_ALBUM_SONG_LIST, params, new com.selvolor.net.Callback() {
         @Override
         public void onResponse(Result result) {
            dismissLoadDialog();
            final List<HabitMusic> habitMusic = new ArrayList<>();
            // On failure, collectOver(-1, false) re-enables collect without a toast. loadOver then
            // empties the list and, with success false, shows the retry panel.
            if (result == null || result.getResultCode() != 0) {
               Log.e(TAG, "result is null");
               collectOver(-1, false);
               loadOver(habitMusic, false);
               return;
            }

            JSONObject data = result.getData();
            mCollect = data.getInteger("FavoriteSongList");
            MyApplication.getInstance().setMusicShareUrl(data.getString("musicUrl"));
            habitMusic.addAll(JSON.parseArray(data.getString("songList"), HabitMusic.class));

            // Applies the preselection from the intent to the freshly parsed songs.
            if (mSongIdList != null) {
               for (HabitMusic music : habitMusic) {
                  music.setChecked(mSongIdList.contains(String.valueOf(music.getSongUid())));
               }
            }
            loadOver(habitMusic, true);
         }
      });
   }

   /**
    * Runs on the UI thread. It replaces the list contents, updates the total label, sets the
    * collect icon from mCollect and re-enables collect. It then reapplies the current check state
    * so the subclass UI matches the new list. The retry panel shows only for an empty list from a
    * failed load; an empty successful load keeps it hidden.
    */
   protected void loadOver(final List<HabitMusic> habitMusic, final boolean success) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            mMusicList.clear();
            mMusicList.addAll(habitMusic);
            mAdapter.notifyDataSetChanged();
            tvTotal.setText("全部音频 (" + mMusicList.size() + ")");
            int id = mCollect == 1 ? R.drawable.collect_yes : R.drawable.collect_no;
            tvCollect.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);
            tvCollect.setEnabled(true);
            onCheckedChanged(mAdapter.isCheckState());
            if (mMusicList.size() < 1 && !success) {
               lyRetry.setVisibility(View.VISIBLE);
            } else {
               lyRetry.setVisibility(View.GONE);
            }
         }
      });
   }

   protected void collectOver(final int collect) {
      collectOver(collect, true);
   }

   /**
    * A collect value of -1 means failure. The failure toast wording follows the current mCollect:
    * failing while collected reads as a failed uncollect. Success updates the toast and icon but
    * leaves mCollect unchanged.
    */
   protected void collectOver(final int collect, final boolean showToast) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            tvCollect.setEnabled(true);

            if (collect == -1) {
               // 失败
               if (showToast) {
                  toast(mCollect == 1 ? "取消收藏失败" : "收藏失败");
               }
               return;
            }

            if (showToast) {
               toast(collect == 1 ? "收藏成功" : "取消收藏成功");
            }
            int id = collect == 1 ? R.drawable.collect_yes : R.drawable.collect_no;
            tvCollect.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);
         }
      });
   }

   /**
    * Switches between check (multi-select) mode and normal mode. It is called with false on reload
    * and with the adapter's current state after each load.
    */
   protected abstract void onCheckedChanged(boolean checked);

   /**
    * Does nothing by default. The habit dialog's confirm button calls it.
    */
   protected void setHabitAlbum() {

   }

   /**
    * With no bound device (uid 0 or less) it shows the bind prompt instead. The dialog is built
    * once, reused, and shown only when not already showing. Its cancel listener does nothing.
    */
   protected void showHabitDg() {
      if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0) {
         goBindDevice();
         return;
      }
      if (mHabitDg == null) {
         BaseDialog dialog = new BaseDialog(this);
         mHabitDg = dialog
                        .showTwoBtnDialog("更改主题", "是否将当前所选内容替换原有内容？")
                        .setCancelOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                           }
                        })
                        .setSureOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                              setHabitAlbum();
                           }
                        })
                        .build();
      }

      if (!mHabitDg.isShowing()) {
         mHabitDg.show();
      }
   }

   /**
    * The dialog is built once. Confirming opens device binding and closes this screen.
    */
   protected void goBindDevice() {
      if (mBindDg == null) {
         BaseDialog dialog = new BaseDialog(this);
         mBindDg = dialog
                       .showOneBtnDialog(getString(R.string.no_bind_device), getString(R.string.no_bind_device_tips))
                       .setSureOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                             startActivity(new Intent(getBaseContext(), BindDeviceActivity.class));
                             finish();
                          }
                       })
                       .build();
      }

      if (!mBindDg.isShowing()) {
         mBindDg.show();
      }
   }
}
