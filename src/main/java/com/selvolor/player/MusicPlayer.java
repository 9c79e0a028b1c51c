/*
 * Plays one audio path at a time with MediaPlayer, keeping its own state so that calls made in the
 * wrong state are ignored. play() posts the work to a private HandlerThread. There the player is
 * rebuilt if needed, prepared asynchronously, and started from onPrepared. Audio focus is
 * requested on start and released on pause(true), stop, completion, error and destroy. The focus
 * listener pauses on loss and resumes only playback it paused. Subclasses learn of completion,
 * errors and play/pause changes through doCompletion, doError and doStatus.
 */
package com.selvolor.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.selvolor.chat.AudioFocus;
import com.selvolor.chat.IChatListener;

/**
 * 播放器
 */
public abstract class MusicPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener
{
    /** 状态: 错误 */
    private static final int STATE_ERROR = -1;
    /** 状态: 空闲 */
    private static final int STATE_IDLE = 0;
    /** 状态: 准备中 */
    private static final int STATE_PREPARING = 1;
    /** 状态: 播放中 */
    private static final int STATE_PLAYING = 2;
    /** 状态: 暂停 */
    private static final int STATE_PAUSED = 3;
    /** 状态: 准备完成 */
    private static final int STATE_PREPARED = 4;
    /** 状态: 播放完成 */
    private static final int STATE_COMPLETED = 5;
    private static final String TAG = "MusicPlayer";
    private final Context mContext;
    private MediaPlayer mPlayer;
    private AudioFocus mFocus;
    private Handler mHandler;
    /**
     * Cached track length in ms; -1 means not yet read or no playable track.
     */
    private long mDuration;
    // 播放器状态
    private volatile int mState = STATE_IDLE;
    // Set only when focus loss paused active playback, so regaining focus never starts music
    // the user had paused or stopped.
    private boolean isBlocked;

    /**
     * The thread started here runs until destroy() quits its looper.
     */
    public MusicPlayer(Context aContext)
    {
        this.mContext = aContext;
        this.mFocus = new AudioFocus(aContext, mListener);
        // 耗时操作
        HandlerThread thread = new HandlerThread("MusicPlayer");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * Resumes only when a focus loss had paused playback; otherwise nothing happens.
     */
    public void restart()
    {
        mListener.playAfterTakeFocus();
    }

    // 焦点监听: 被焦点暂停后, 需重启
    private IChatListener mListener = new IChatListener()
    {
        @Override
        public void pauseAfterLossFocus()
        {
            // pause(false) keeps the focus request, so regaining focus can resume playback.
            if (isPlaying())
            {
                isBlocked = true;
                pause(false);
            }
            Log.i(TAG, "pauseAfterLossFocus() isBlocked=" + isBlocked);
        }

        @Override
        public void playAfterTakeFocus()
        {
            Log.i(TAG, "playAfterTakeFocus() isBlocked=" + isBlocked);
            if (isBlocked)
            {
                isBlocked = false;
                // If playback was started again in the meantime, it is left alone.
                if (!isPlaying())
                {
                    start();
                }
            }
        }


        // This and every method below are empty; only the two focus events above do anything.
        @Override
        public void releaseAudioFocus()
        {

        }

        @Override
        public void requestAudioFocus()
        {

        }

        @Override
        public void sendVoice(long aRecord, String aPath, long aPlayed)
        {

        }

        @Override
        public void showToast(Object obj, int time)
        {

        }

        @Override
        public void onClick(View aView)
        {

        }

        @Override
        public void changeVolume(int aVolumeType)
        {

        }

        @Override
        public void onPlayState(int aPlayState)
        {

        }

        @Override
        public void toggleInput(boolean bq)
        {

        }

    };

    /**
     * Registers this object for all four player events, so each rebuilt player reports to the same
     * handlers.
     */
    private void init()
    {
        mPlayer = new MediaPlayer();
        mPlayer.setScreenOnWhilePlaying(true);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
    }

    /**
     * 出错或未初始化时, 重置播放器
     */
    private void resetPlayer()
    {
        // After stop() or destroy() mPlayer is null, and after an error the state is ERROR. In any
        // other state the player is reused, and onPlay resets it.
        if (mState == STATE_ERROR || mPlayer == null)
        {
            Log.d(TAG, "resetPlayer()");
            destroy();
            init();
        }
    }

    /**
     * 播放音乐路径
     */
    public void play(final String path)
    {
        // An empty path is reported through onError with the current player, so the state becomes
        // ERROR and subclasses see it through doError.
        if (TextUtils.isEmpty(path))
        {
            Log.e(TAG, "play() path is null.");
            this.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, -100);
            return;
        }
        Log.d(TAG, "play() >>> " + path);

        if (mHandler != null)
        {
            // Posting keeps data-source setup off the caller's thread and runs plays in the order
            // requested.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onPlay(path);
                }
            });
        }
        else
        {
            onPlay(path);
        }
    }

    private void onPlay(String path)
    {

        try
        {
            resetPlayer();
            // Set before the reset, so reads on other threads leave the player alone until
            // onPrepared (on this thread's looper, after this method) makes it PREPARED.
            mState = STATE_PREPARING;
            // Clears the cached length so getDuration reads the new track's length.
            mDuration = -1;
            // reset puts a reused player back in its idle state, which setDataSource requires.
            mPlayer.reset();
            mPlayer.setDataSource(mContext, Uri.parse(path));
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; onPrepared or onError follows.
            mPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            // Any setup failure goes through onError, which sets ERROR so the next play() rebuilds
            // the player.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1094995529);
            e.printStackTrace();
        }

    }

    public long getDuration()
    {
        // For example, in PLAYING a first call reads 215000 from the player and caches it, and
        // later calls return the cache. A value of 0 or less is read again on each call, and
        // outside playback states the cache resets to -1.
        if (isPlaybackState())
        {
            if (mDuration > 0)
            {
                return mDuration;
            }

            mDuration = mPlayer.getDuration();
        }
        else
        {
            mDuration = -1;
        }
        return mDuration;
    }

    public long getPosition()
    {
        // Reports 0 while idle, preparing or in error, where the player may be null or not
        // prepared.
        if (isPlaybackState())
        {
            return mPlayer.getCurrentPosition();

        }
        return 0;
    }

    /**
     * 暂停
     */
    public void pause(boolean reset)
    {
        Log.d(TAG, "pause()");
        // Only a player that is actually playing changes state, but doStatus(false) is reported in
        // every case.
        if (isPlaybackState())
        {
            if (mPlayer.isPlaying())
            {
                mPlayer.pause();

                // reset is true from pause() and false from the focus-loss path, which keeps
                // focus.
                if (reset)
                {
                    //释放焦点
                    mFocus.releaseFocus();
                }
                mState = STATE_PAUSED;
            }
        }

        doStatus(false);
    }

    /**
     * 暂停
     */
    public void pause()
    {
        pause(true);
    }


    /**
     * 停止
     */
    public void stop()
    {
        Log.d(TAG, "stop()");
        if (isPlaybackState())
        {
            if (mPlayer != null)   // a paused track too, or a later start() would resume it
            {
                try
                {
                    // stop() releases the player completely; the next play() rebuilds it via
                    // resetPlayer().
                    mPlayer.stop();
                    mPlayer.release();
                }
                catch (Exception aE)
                {
                    aE.printStackTrace();
                }
                mPlayer = null;

                //释放焦点
                mFocus.releaseFocus();
                mState = STATE_IDLE;
            }
        }
        // a stopped track does not start again when focus comes back
        isBlocked = false;
        doStatus(false);
    }


    /**
     * 开始播放
     */
    public boolean start()
    {
        Log.d(TAG, "start()");
        // Works in PREPARED, PAUSED, COMPLETED and PLAYING; in COMPLETED, MediaPlayer starts the
        // track again from its beginning. Returns false while idle, preparing or in error.
        if (isPlaybackState())
        {
            //获取焦点
            mFocus.requestFocus();
            mPlayer.start();

            mState = STATE_PLAYING;
            doStatus(true);
            return true;
        }
        return false;
    }

    public boolean isPlaying()
    {
        // The state check comes first, so a null player after stop() is never touched.
        return isPlaybackState() && mPlayer.isPlaying();
    }


    public void seekTo(long time)
    {
        if (isPlaybackState())
        {
            // The position in ms is cast to int for MediaPlayer; the call is ignored outside
            // playback states.
            mPlayer.seekTo((int) time);
        }
    }

    public void destroy()
    {
        Log.d(TAG, "destroy()");

        if (mPlayer != null)
        {
            try
            {
                mPlayer.reset();
                mPlayer.release();
            }
            catch (Exception aE)
            {
                aE.printStackTrace();
            }
            mPlayer = null;
            mState = STATE_IDLE;
        }
        // 释放焦点
        mFocus.releaseFocus();
        // The end of the player ends its thread; resetPlayer() calls this on that thread, and
        // keeps it.
        if (Looper.myLooper() != mHandler.getLooper())
        {
            mHandler.getLooper().quitSafely();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        Log.d(TAG, "onPrepared()");
        // PREPARED lets start() pass its check, so playback begins as soon as preparing ends.
        mState = STATE_PREPARED;
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.d(TAG, "onCompletion()");
        // COMPLETED still counts as a playback state, so start() can replay the track and
        // getPosition() still reads the player.
        mState = STATE_COMPLETED;
        // 释放焦点
        mFocus.releaseFocus();

        doCompletion();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true for a player already replaced or released marks its error handled, so
        // MediaPlayer does not also call onCompletion.
        if (mp == mPlayer)
        {
            Log.e(TAG, "onError() >>> " + what + ", " + extra);
            mState = STATE_ERROR;

            // 释放焦点
            mFocus.releaseFocus();
            // The subclass's answer goes back to MediaPlayer; false makes it call onCompletion as
            // well.
            return doError(mp, what, extra);
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        Log.d(TAG, "onInfo() >>> " + what + ", " + extra);
        // Info events are only logged.
        return true;
    }


    /**
     * 播放状态
     */
    private boolean isPlaybackState()
    {
        // True for PREPARED, PLAYING, PAUSED and COMPLETED, the states that are only ever set
        // while a prepared player exists.
        return (mState != STATE_ERROR && mState != STATE_IDLE && mState != STATE_PREPARING);
    }

    /**
     * Called after completion, once focus has been released.
     */
    protected abstract void doCompletion();

    protected abstract boolean doError(MediaPlayer mp, int what, int extra);

    /**
     * Receives true after start() and false after every pause() or stop() call, even when nothing
     * changed.
     */
    protected abstract void doStatus(boolean play);
}
