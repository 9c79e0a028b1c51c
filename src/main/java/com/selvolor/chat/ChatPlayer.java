/*
 * Plays one voice chat message at a time through a MediaPlayer built fresh for each startPlay
 * call, and reports each state change to the IChatListener. startPlay first releases any earlier
 * player. It then picks the local file or, when that file is missing, the remote address in the
 * message body, downloading the file for later use, and prepares asynchronously. The prepared
 * callback starts playback through play(). Completion and error callbacks go through stop(), which
 * releases the player and its audio focus before reporting the final state.
 */
package com.selvolor.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.selvolor.tools.DownloadUtil;

import java.io.File;

public class ChatPlayer implements IChatKey {
    private static final String TAG = "ChatPlayer";
    private final IChatListener mListener;
    private MediaPlayer mPlayer;
    private final Context mContext;
    public ChatPlayer(Context context, IChatListener listener) {
        mListener = listener;
        mContext = context;
    }
    /**
     * Returns 0 once asynchronous preparation has started, -1 when the message or its path is
     * null, and -2 when setting the source or preparing throws. Playback itself begins later, in
     * the prepared callback.
     */
    public int startPlay(final ChatMsg cm) {
        // Any earlier playback is released first, so mPlayer is null from here on and a fresh
        // player is built below; the listener gets PLAY_STOP even when the new message turns out to
        // be invalid.
        stop(PLAY_STOP);//停止之前播放的
        String path;
        if (cm == null || cm.path == null) {
            Log.e(TAG, "path is null.");
            return -1;
        }
        path = cm.path;
        Log.d(TAG, "startPlay() >> " + path);
        final File file  = new File(path);
        if (!file.exists()) {
            Log.e(TAG, "file is not exists. body=" + cm.body);
            // A missing local file means the voice has not been fetched yet. It is downloaded
            // under the files directory into voice_rec/cg/ for group chats or voice_rec/cs/ for
            // single chats, named by the body's hash code, and cm.path is pointed there so the
            // next call plays it locally. If the directory cannot be made, cm.path stays as it was
            // and nothing is downloaded.
            path = mContext.getFilesDir().getPath() + "/voice_rec/";
            String savePath = path + (cm.isGroup ? "cg/" : "cs/");// voice_rec：语音接收
            File dir = new File(savePath);
            if (dir.exists() || dir.mkdirs()) {
                cm.path = savePath +cm.body.hashCode() + ".amr";
                DownloadUtil.get().download(cm.body, cm.path, null);//下载到本地，下次直接播放本地文件
            }
            // This call still streams the audio, using the body as the remote URI.
            path = cm.body;//本次直接播放远程地址
        }

        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "onCompletion()");
                    stop(PLAY_COMPLETION);
                }
            });
            // Only after preparation does play() request focus and start; the message is then
            // marked playing and PLAYING is reported.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(TAG, "onPrepared()");
                    if (play()) {
                        cm.setPlaying(true);
                        mListener.onPlayState(PLAYING);
                        Log.i(TAG, "play:" + cm.id);
                    } else {
                        Log.e(TAG, "not play:" + cm.id);
                    }
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "onError() what = " + what + ", extra=" + extra);
                    // Returning true marks the error as handled, so MediaPlayer does not also fire
                    // the completion callback and PLAY_ERROR is the only state sent.
                    stop(PLAY_ERROR);
                    return true;
                }
            });
        } else {
            // Unreachable in practice after stop(PLAY_STOP), which always nulls the player; kept so a
            // reused player is back in the idle state before setDataSource.
            mPlayer.reset();
        }
        try {
            mPlayer.setDataSource(mContext, Uri.parse(path));
            mPlayer.prepareAsync();
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "play exception.");
            e.printStackTrace();
            releasePlayer();
            return -2;
        }
    }

    /**
     * The given state is reported even when no player exists, so callers always get a
     * notification; errors from stopping are swallowed and the player is still released.
     */
    public void stop(int state) {
        Log.d(TAG, "stop()");
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                releasePlayer();
            }
        }
        mListener.onPlayState(state);
    }

    private void releasePlayer() {
        Log.d(TAG, "releasePlayer()");
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        mListener.releaseAudioFocus();
    }

    public boolean pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            try {
                Log.d(TAG, "pause()");
                mPlayer.pause();
            } catch (Exception e) {
                Log.e(TAG, "pause(Exception)");
                e.printStackTrace();
                releasePlayer();
            }
        }
        return true;
    }

    public boolean play() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            try {
                Log.d(TAG, "play()");
                mListener.requestAudioFocus();
                mPlayer.start();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "play(Exception)");
                e.printStackTrace();
                releasePlayer();
            }
        }
        return false;
    }


    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }
}
