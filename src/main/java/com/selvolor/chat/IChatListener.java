package com.selvolor.chat;

import android.view.View;

/**
 * 聊天监听
 * 
 */
public interface IChatListener extends View.OnClickListener {

	/**
	 * 请求音频焦点
	 */
	void requestAudioFocus();

	/** 暂停播放 */
	void pauseAfterLossFocus();

	/** 开始播放 */
	void playAfterTakeFocus();

	/** 释放音频焦点 */
	void releaseAudioFocus();

	/** 改变音量 */
	void changeVolume(int volume);

	/** 播放状态 */
	void onPlayState(int state);

	/**
	 * dur is passed through as given, with no unit fixed here.
	 */
	void showToast(Object obj, int dur);

	/**
	 * id, path and duration describe a recorded voice clip to send.
	 */
	void sendVoice(long id, String path, long duration);

	/** 显示隐藏输入框 */
	void toggleInput(boolean show);
}
