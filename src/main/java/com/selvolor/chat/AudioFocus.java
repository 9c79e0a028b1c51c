/*
 * Requests and releases music audio focus, and turns focus changes into pause and resume calls on
 * an IChatListener. Playback resumes only when focus comes back after a full or transient loss.
 */
package com.selvolor.chat;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioFocus {
    private final static String TAG = AudioFocus.class.getSimpleName();

    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mListener = new AudioManager.OnAudioFocusChangeListener() {
        // Last focus change seen. It starts at 0, which matches no loss constant, so a first GAIN
        // does not resume. Any other change, such as a duckable loss, also stops the next GAIN
        // from resuming.
        private int mFocusState;

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange() > " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    //重新获得音频焦点
                    if (mFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                            mFocusState == AudioManager.AUDIOFOCUS_LOSS) {
                        Log.d(TAG, "playAfterTakeFocus()");
                        mChatListener.playAfterTakeFocus();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    //失去焦点
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    //暂时失去焦点,暂停播放
                    Log.d(TAG, "pauseAfterLossFocus()");
                    mChatListener.pauseAfterLossFocus();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                default:
                    break;
            }

            // Stored after the switch, so the GAIN case compares against the previous change.
            mFocusState = focusChange;
        }
    };

    private IChatListener mChatListener;

    public AudioFocus(Context context , IChatListener listener) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mChatListener = listener;
    }

    public void requestFocus() {
        Log.i(TAG, "requestFocus");
        mAudioManager.requestAudioFocus(mListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public void releaseFocus() {
        Log.i(TAG, "releaseFocus");
        // The system drops the request only when given the same listener object that was passed to
        // requestAudioFocus.
        mAudioManager.abandonAudioFocus(mListener);
    }
}
