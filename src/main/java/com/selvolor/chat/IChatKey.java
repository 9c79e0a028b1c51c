/*
 * Holds the chat constants: broadcast actions, intent extra keys, action and command codes, send
 * states, the recording limit and playback states. Several codes share a value; CMD_UPDATE_MSG,
 * CMD_SEND_VOICE and all three CMD_RECE codes are 2, so such a number means something only
 * together with the key or action it travels with.
 */
package com.selvolor.chat;

public interface IChatKey {
	/** 加载通讯录 */
	String ACTION_LOAD_MEMBER = "action.load.member";
	/** 加载单聊数据 */
	String ACTION_LOAD_SINGLE_MSG = "action.load.single.msg";
	/** 加载群聊数据 */
	String ACTION_LOAD_GROUP_MSG = "action.load.group.msg";
	/** 刷新聊天 */
	String ACTION_REFRESH_MSG = "action.refresh.msg";

	/**
	 * ChatVideoActivity reads the video file path from this key.
	 */
	String K_PATH = "k_path";
	String K_MSG = "k_msg";
	String K_CMD = "k_cmd";
	String K_UID = "k_uid";
	String K_LIST = "k_list";
	String K_AC = "k_ac";
	String K_GROUP = "k_group";

	/** Fragment加载数据 */
	int AC_LOAD_MORE_ENABLE = 1, AC_LOAD_MORE_DISABLE = 2, AC_LOAD_RECEIVE_MSG = 3, AC_LOAD_SEND_STATUS = 4;

	/** 有new svrid | 新成员 */
	int CMD_LOAD_GROUP_MSG = 11;

	/** 用当前msg id 加载数据 */
	int CMD_LOAD_SINGLE_MSG = 12, CMD_EXIT_CHAT = 13, CMD_LOAD_MORE_GROUP_MSG = 14, CMD_LOAD_MORE_SINGLE_MSG = 15;

	/** 更新数据 */
	int CMD_UPDATE_MSG = 2;
	/** 发送消息 */
	int CMD_SEND_MSG = 1;
	/** 推送模式 */
	int CMD_PUSH_CHAT_MSG = 4;

	/** 发送表情消息 */
	int CMD_SEND_FACE = 3;
	/** 发送语音消息 */
	int CMD_SEND_VOICE = 2;

	/** 发文本，表情信息 */
	int CMD_SEND_TEXT = 1;

	/** 接收文本回馈 */
	int CMD_RECE_TEXT = 2;
	/** 接收表情回馈 */
	int CMD_RECE_FACE = 2;
	/** 接收语音回馈 */
	int CMD_RECE_VOICE = 2;

	String COL_RESEND = "resend";

	/**
	 * Send status goes from ongoing (0) to either failed (1) or done (2).
	 */
	int SEND_STATUS_ONGOING = 0, SEND_STATUS_FAIL = 1, SEND_STATUS_OK = 2;
	/** 录音最大时间 */
	int MAX_RECORD_TIME = 15 * 1000;

	int PLAY_COMPLETION = 1, PLAY_ERROR = 2, PLAY_STOP = 3, PLAYING = 4;
}
