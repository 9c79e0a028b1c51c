/*
 * Plays a local video whose file path comes in the launching intent, with a control bar, a seek
 * bar and time labels drawn over it. One Handler runs two runnables on the main thread: mHideRun
 * hides the controls 3 seconds after they were last shown, and mPosRun polls the VideoView every
 * second to sync the seek bar, the labels and the play or pause icons. Completion and error both
 * stop playback and set isCompleted, so the next play tap reloads the path through onPlay instead
 * of resuming. onDestroy clears every pending callback before releasing the player.
 */
package com.selvolor.chat;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.selvolor.R;
import com.selvolor.family.MemberBaseActivity;
import com.selvolor.tools.CommonUtil;

/*<pre>
* 聊天视频播放Activity
* 
*/
public class ChatVideoActivity extends MemberBaseActivity {
	
	/** 播放器 */
	private VideoView mVideoView;
	/**
	 * Runs both mHideRun and mPosRun on the main thread; onDestroy removes every pending callback
	 * from it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True after completion or error, once stopPlayback has released the player; onClickPlay then
	 * calls onPlay to set the path again, because start would have nothing to play.
	 */
	private boolean isCompleted;
	private ImageView ivPlayBtm, ivPlayMid;
	private TextView tvPos, tvDur;
	private SeekBar sbPlay;
	private View lyCtrl, ivBack;

	/**
	 * The view argument is not used; only the path is passed, under K_PATH.
	 */
	public static void startActivity(Activity activity, String path, View view) {
		Intent intent = new Intent(activity, ChatVideoActivity.class);
		intent.putExtra(IChatKey.K_PATH, path);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_video);

		ivPlayBtm = (ImageView) findViewById(R.id.iv_play_btm);
		ivPlayMid = (ImageView) findViewById(R.id.iv_play_mid);
		ivPlayMid.setOnClickListener(this);
		ivPlayBtm.setOnClickListener(this);
		findViewById(R.id.ly_video).setOnClickListener(this);

		ivBack = findViewById(R.id.title_left_imageview);
		sbPlay = (SeekBar) findViewById(R.id.sb_play);

		sbPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// While paused, mPosRun leaves the labels alone, so this writes the position where
				// the thumb was released.
				if (!mVideoView.isPlaying()) {
					int pos = seekBar.getProgress();
					tvPos.setText(getDur(pos));
				}
				// onStartTrackingTouch removed mPosRun, so polling restarts 10 ms after release,
				// and the 3-second hide countdown starts again.
				onTrackProgress(10);
				onToggleCtrl(true);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops both runnables during a drag, so the bar stays visible and the poller
				// cannot move the thumb back under the finger.
				mHandler.removeCallbacks(mHideRun);
				mHandler.removeCallbacks(mPosRun);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					tvPos.setText(getDur(progress));
					// Seeks on every user change, so dragging scrubs the video; progress is in
					// milliseconds, because mPosRun sets the max to getDuration.
					mVideoView.seekTo(progress);
				}
			}
		});
		tvPos = (TextView) findViewById(R.id.tv_pos);
		tvDur = (TextView) findViewById(R.id.tv_dur);
		lyCtrl = findViewById(R.id.ly_ctrl);
		mVideoView = (VideoView) findViewById(R.id.video_view);

		onToggleCtrl(true);
		setupVideo();
	}

	/** 初始化视频播放器 */
	private void setupVideo() {
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Runs after each setVideoPath, including a replay started through onPlay, so the
				// completed flag is cleared here.
				isCompleted = false;
				mVideoView.start();
				onTrackProgress(20);

				int pos = sbPlay.getProgress();
				// Keeps the earlier bar position only if it is at least 1000 ms from both ends;
				// with max 30000, progress 12000 seeks to 12000, while 500 or 29500 starts from 0,
				// as does a replay after completion, where progress equals max.
				if (pos >= 1000 && sbPlay.getMax() - pos >= 1000) {
					mVideoView.seekTo(pos);
				}
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// mPosRun updates the bar only while playing, so without this the bar would stop
				// short of the end.
				sbPlay.setProgress(sbPlay.getMax());
				tvPos.setText(getDur(sbPlay.getMax()));
				stopPlaybackVideo();
				isCompleted = true;
			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true tells VideoView the error was handled, so it shows no error
				// report of its own.
				stopPlaybackVideo();
				isCompleted = true;
				return true;
			}
		});

		// Called after all listeners are registered, so onPrepared is in place when the source
		// finishes preparing.
		onPlay();
	}

	private void onPlay() {
		try {
			String filePath = getIntent().getStringExtra(IChatKey.K_PATH);
			mVideoView.setVideoPath(filePath);
			// The first poll runs after 300 ms; mPosRun then reposts itself every second until
			// onDestroy.
			onTrackProgress(300);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.ly_video:
			// Toggles on current visibility; isShown is also false while an ancestor view is
			// hidden.
			onToggleCtrl(!lyCtrl.isShown());
			break;
		case R.id.iv_play_mid:
			onClickPlay();
			break;
		case R.id.iv_play_btm:
			// The bottom button also resets the hide timer, so the controls stay visible after the
			// tap; the middle button does not.
			onToggleCtrl(true);
			onClickPlay();
			break;
		}
	}

	private void onClickPlay() {
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		} else {
			if (isCompleted) {
				onPlay();
			} else {
				mVideoView.start();
			}
		}
		// A 50 ms refresh updates the icons at once instead of waiting for the next one-second
		// tick.
		onTrackProgress(50);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the pause in onPause so returning to the screen brings the player back.
		if (!mVideoView.isPlaying()) {
			mVideoView.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoView.canPause()) {
			mVideoView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops both runnables before the views go away, then releases the player.
		mHandler.removeCallbacksAndMessages(null);
		stopPlaybackVideo();
	}

	private void stopPlaybackVideo() {
		try {
			mVideoView.stopPlayback();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 播放控制条
	 * 
	 * @param show
	 *            true:显示 | false:隐藏
	 */
	private void onToggleCtrl(boolean show) {
		// Removing the pending hide first makes repeated shows restart the 3-second countdown
		// instead of stacking hides.
		mHandler.removeCallbacks(mHideRun);
		if (show) {
			lyCtrl.setVisibility(View.VISIBLE);
			ivBack.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mHideRun, 3000);
		} else {
			lyCtrl.setVisibility(View.GONE);
			ivBack.setVisibility(View.GONE);
		}
	}

	private void onTrackProgress(long delayMillis) {
		// Remove-then-post keeps at most one pending mPosRun, so callers with different delays
		// never start parallel polling loops.
		mHandler.removeCallbacks(mPosRun);
		mHandler.postDelayed(mPosRun, delayMillis);
	}

	private Runnable mHideRun = new Runnable() {

		@Override
		public void run() {
			lyCtrl.setVisibility(View.GONE);
			ivBack.setVisibility(View.GONE);
		}
	};

	/** 更新播放进度 */
	private Runnable mPosRun = new Runnable() {

		@Override
		public void run() {
			// Duration and position are read only while playing; when paused or stopped, only the
			// icons are switched to show play.
			if (mVideoView.isPlaying()) {
				int total = mVideoView.getDuration();
				int pos = mVideoView.getCurrentPosition();
				tvDur.setText(getDur(total));
				tvPos.setText(getDur(pos));
				sbPlay.setMax(total);
				sbPlay.setProgress(pos);
				ivPlayBtm.setImageResource(R.drawable.chat_pause);
				ivPlayMid.setVisibility(View.GONE);
			} else {
				ivPlayBtm.setImageResource(R.drawable.chat_play);
				ivPlayMid.setVisibility(View.VISIBLE);
			}
			// Reposts itself whether or not the video is playing, so the icons follow later state
			// changes.
			mHandler.postDelayed(mPosRun, 1000);
		}
	};

	// 毫秒 --> 时长文本
	private String getDur(long dur) {
		// Converts milliseconds to display text through CommonUtil.toDur.
		return CommonUtil.toDur(dur);
	}

}
