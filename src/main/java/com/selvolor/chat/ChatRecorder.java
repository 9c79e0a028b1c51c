/*
 * Records a voice message from the microphone into an AMR temporary file and, when stopped with
 * send, moves it to a per-user folder and hands its path and length to the IChatListener for
 * sending. setRootPath must run first to fix the temporary and save paths. startRecord sets the
 * recording status under a lock, starts the MediaRecorder, then drives two handler loops: a volume
 * poll every 500 ms and a timer that stops and sends once MAX_RECORD_TIME has passed. Errors, max
 * duration, cancelRecord and stopRecord all end in releaseRecorder, which frees the recorder and
 * returns the status to idle.
 */
package com.selvolor.chat;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.selvolor.R;

import java.io.File;
import java.util.UUID;

public class ChatRecorder implements IChatKey {
    private static final String TAG = "ChatRecorder";
    private static final int CMD_TIMER = 1;
    private static final int CMD_VOLUME = 2;
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_RECORDING = 1;
    /**
     * Guards against a second startRecord while one is running; only releaseRecorder sets it back
     * to idle.
     */
    private int mStatus = STATUS_IDLE;

    private MediaRecorder mRecorder;
    private long mStartRecordTime;
    private long mRecordDur;

    private String mTmpPath;
    private String mSaveDir;
    private String sUid;
    private final IChatListener mChatListener;

    public ChatRecorder(IChatListener l) {
        mChatListener = l;
    }

    /**
     * Paths are joined without a separator, so root must end with one; for root /r/ and uid 7 the
     * temp file is /r/ve_tmp.amr and the save folder is /r/7.
     */
    public void setRootPath(String root, String sUid) {
        Log.i(TAG,"rootPath=" + root);
        mTmpPath = root + "ve_tmp.amr";
        mSaveDir = root + sUid;
        this.sUid = sUid;
    }
    @SuppressLint("HandlerLeak")//异步消息处理
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both loops run on the handler's thread and end on their own. The volume loop ends
            // once mRecorder is null. The timer ends when a stop removes it or when it fires the
            // final stop.
            switch (msg.what) {
                case CMD_VOLUME:
                    if (mRecorder != null) {
                        mChatListener.changeVolume(mRecorder.getMaxAmplitude());//获得最大振幅 输入音频幅值越大,数值越大
                        mHandler.sendEmptyMessageDelayed(CMD_VOLUME, 500);
                    }
                    break;
                case CMD_TIMER:
                    // The timer and the recorder's max-duration info can both reach the limit.
                    // Whichever comes first stops and sends; that stop removes the pending timer
                    // and releases the recorder, so the other has nothing left to act on.
                    if (System.currentTimeMillis() - mStartRecordTime >= MAX_RECORD_TIME) {
                        stopRecord(false, true);
                    } else {
                        mHandler.sendEmptyMessageDelayed(CMD_TIMER, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 录音出错时提示录音失败
     */
    private MediaRecorder.OnErrorListener mErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Log.d(TAG, "onError() record error. ("+ what + ", " + extra +")");
            mChatListener.showToast(R.string.record_fail, Toast.LENGTH_LONG);
            stopRecord(true);
        }
    };

    private MediaRecorder.OnInfoListener mInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {//录制时间达到最大值
                Log.d(TAG, "Maximum Duration Reached");
                stopRecord(false, true);
            }
        }
    };


    /**
     * MediaRecorder类可以管理媒体文件的录制 开启手机麦克风录制
     */
    public void startRecord() {//开启录音
        // Checking and setting the status in one synchronized block lets only one caller through
        // until the recording is released.
        synchronized (this) {
            if (mStatus == STATUS_RECORDING) {//正在录音中 禁止开始录音功能
                return;
            }
            mStatus = STATUS_RECORDING;//正在录音中
        }
        try {
            if (mRecorder == null) {
                Log.d(TAG, "startRecord()");
                this.mRecorder = new MediaRecorder();//开启手机麦克风录制
                this.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//实时音频来源   录音权限
                /*
                静态常量
                3
                MediaRecorder.OutputFormat#AMR_NB
                3Gpp媒体文件AMR（Adaptive Multi-Rate）内码模式。
                对应Android平台中的AudioFormat.ENCODING_AMR_NB属性。
                */
                this.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);//输出媒体文件格式
                /*
                静态常量
                1 MediaRecorder.AudioEncoder#AMR_NB
                3Gpp audio standard 内码模式。
                对应的Android中的AudioEncoder.AMR_NB属性。语音通话中录制工作是最佳的选择。
                */
                this.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);//录制输出媒体文件编码格式
                this.mRecorder.setOnErrorListener(mErrorListener);
                this.mRecorder.setOnInfoListener(mInfoListener);
                // MAX_RECORD_TIME matches the handler timer; reaching it fires
                // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
                this.mRecorder.setMaxDuration(MAX_RECORD_TIME);//设置最大录制时长
                this.mRecorder.setOutputFile(mTmpPath);//录制音源临时保存路径
                this.mRecorder.prepare();
                this.mRecorder.start();//开始录制
            }

            mChatListener.requestAudioFocus();

            // The start time drives both the timer loop and the duration checks in stopRecord; old
            // loop messages are removed first so a restart never runs two loops.
            this.mStartRecordTime = System.currentTimeMillis();
            mHandler.removeMessages(CMD_TIMER);
            mHandler.removeMessages(CMD_VOLUME);
            mHandler.sendEmptyMessage(CMD_VOLUME);
            mHandler.sendEmptyMessage(CMD_TIMER);//语音录制倒计时
        } catch (Exception e) {
            mChatListener.showToast(R.string.record_fail, Toast.LENGTH_LONG);
            Log.e(TAG, "start record error = " + e.getMessage());
            e.printStackTrace();
            releaseRecorder();
            mChatListener.releaseAudioFocus();
        }
    }
    private boolean stopRecord(boolean cancel) {
        return stopRecord(cancel, false);
    }

    /**
     * Stops and discards the recording without sending or showing a toast; the pending timer is
     * removed first so it cannot fire again.
     */
    public void cancelRecord(){
        mHandler.removeMessages(CMD_TIMER);
        if(mRecorder==null){
            return;
        }
        Log.d(TAG, "cancelRecord()");
        try {
            mRecorder.stop();
            mChatListener.releaseAudioFocus();
        } catch (Exception e) {
            Log.e(TAG, "cancelRecord() Exception:" + e.getMessage());
            mChatListener.releaseAudioFocus();
            e.printStackTrace();
        } finally {
            releaseRecorder();
        }
    }
    /**
     * Returns true when there is no recorder or the recording was kept, and false when cancelled,
     * too short, or when stopping, creating the folder or renaming fails. The recorder is released
     * right after stop and before any later check, so every path past the null check leaves it
     * released.
     */
    public boolean stopRecord(boolean cancel, boolean send) {
        mHandler.removeMessages(CMD_TIMER);
        if (this.mRecorder == null) {
            return true;
        }
        Log.d(TAG, "Ready to stop recording.");
        try {
            this.mRecorder.stop();
        } catch (Exception e) {
            // MediaRecorder.stop throws when too little audio was captured, so a failure within
            // the first 1000 ms is shown as too short rather than as a general failure.
            this.mRecordDur = System.currentTimeMillis() - this.mStartRecordTime; //录制时间 毫秒
            if (this.mRecordDur <= 1000L) {
                mChatListener.showToast(R.string.record_short, Toast.LENGTH_LONG);
                Log.e(TAG, "record time is too short.");
            } else {
                Log.e(TAG, "stop Record Exception:" + e.getMessage());
                mChatListener.showToast(R.string.record_fail, Toast.LENGTH_LONG);
            }
            mChatListener.releaseAudioFocus();
            e.printStackTrace();
            return false;
        } finally {
            releaseRecorder();
        }
        if (cancel) {
            mChatListener.releaseAudioFocus();
            return false;
        }

        this.mRecordDur = System.currentTimeMillis() - this.mStartRecordTime;
        // Durations up to and including 1000 ms are rejected: 1000 ms is too short, and 1001 ms is
        // kept.
        if (this.mRecordDur <= 1000L) {
            mChatListener.showToast(R.string.record_short, Toast.LENGTH_LONG);
            Log.e(TAG, "record time is too short.");
            mChatListener.releaseAudioFocus();
            return false;
        }
        changeVoice();
        File dir = new File(this.mSaveDir);
        if (!dir.exists() && !dir.mkdirs()) {
            mChatListener.showToast(R.string.record_fail, Toast.LENGTH_LONG);
            Log.e(TAG,"音频存放路径创建失败.");
            return false;
        }

        // With send false the recording is accepted but left in the temp file.
        if (send) {
            File tmp = new File(this.mTmpPath);
            long sendTime = System.currentTimeMillis();
            // A random UUID names each file so earlier sends in the folder are not overwritten.
            File dst = new File(dir, "c_" + UUID.randomUUID().toString() + ".amr");
            if (dst.exists()) {
                dst.delete();
            }
            if (!tmp.renameTo(dst)) {
                mChatListener.showToast(R.string.record_rename_fail, Toast.LENGTH_LONG);
                Log.e(TAG,"音频文件重命名失败." );
                return false;
            }
            Log.d(TAG, "sendVoice() >> " + dst.getPath());
            // sendTime is the time of sending, taken before the rename, and is passed along with the
            // path and whole-second duration.
            mChatListener.sendVoice(sendTime, dst.getPath(), Math.round(this.mRecordDur / 1000f));
        }
        return true;
    }

    private void releaseRecorder() {//释放录音和状态
        Log.d(TAG, "releaseRecorder()");
        if (mRecorder != null) {
            mRecorder.release();//释放录音
            mRecorder = null;
        }
        mStatus = STATUS_IDLE;//变回未录制状态
        mRecordDur = 0;
    }

    private void changeVoice() {

    }
}
