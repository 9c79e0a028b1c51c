/*
 * Hosts the chat message list for a single or group conversation, as chosen by isGroup. It creates
 * a ChatAdapter whose doStartService is routed to startService. startService packs a command and
 * an optional message into an Intent for ChatService. Messages arrive through loadMsgList and
 * refresh calls from the host. The send methods append locally, scroll to the end and then ask the
 * service to send. setPlayer and onPlayState use mAdapter without a null check, so they need
 * onViewCreated to have run first.
 */
package com.selvolor.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selvolor.R;
import com.selvolor.family.Member;
import com.selvolor.net.DataManager;
import com.selvolor.tools.ToastUtils;

import java.util.List;
import java.util.Map;

public class ChatBaseFrag extends Fragment implements IChatKey, View.OnTouchListener {
  protected final String TAG = getClass().getSimpleName();

  protected boolean isGroup;

  private ListView lvMsg;
  private ChatAdapter mAdapter;

  private float mLastY;
  private boolean isShown;
  private boolean mCanLoadMore;
  private boolean isLoadMoreStatus;

  private IChatListener mListener;

  int mState;
  String mText;

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.chat_msg_page, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    mAdapter = new ChatAdapter(getActivity()) {
      @Override
      protected void doStartService(int act, ChatMsg msg) {
        startService(act, msg);
      }
    };

    lvMsg = (ListView) view.findViewById(R.id.lv_msg);
    lvMsg.setAdapter(mAdapter);
    // Reaching the top with load-more allowed shows the spinner row and requests older messages.
    // isLoadMoreStatus blocks repeat requests until refresh ends the load.
    lvMsg.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mCanLoadMore && !isLoadMoreStatus) {
          if (view.getFirstVisiblePosition() == 0) {
            setLoadMoreStatus(true);
            startService(isGroup ? CMD_LOAD_MORE_GROUP_MSG : CMD_LOAD_MORE_SINGLE_MSG, null);
          }
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {

      }
    });
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (event.getAction() != MotionEvent.ACTION_MOVE) {
      mLastY = event.getY();
      isShown = true;
      return true;
    } else {
      if (isShown && event.getY() >= mLastY && mListener != null) {
        lvMsg.setOnTouchListener(null);
        mListener.onClick(lvMsg);
        isShown = false;
      }
    }
    return false;
  }

  public void setChatListener(IChatListener listener) {
    mListener = listener;
  }

  public void addTouchListener(boolean flag) {

  }

  public void setPlayer(ChatPlayer player) {
    mAdapter.setPlayer(player);
  }

  public void onPlayState(int state) {
    mAdapter.onPlayState(state);
  }

  public void refresh(int action) {
    if (mAdapter == null) {
      return;
    }
    Log.d(TAG, "refresh() ac=" + action);
    switch (action) {
      case 0:
        mAdapter.notifyDataSetChanged();
        break;
      // Hides the spinner, then puts row MAX_MSG_NUM at the top. That is where the former first
      // row lands if a full page of older messages was prepended.
      case AC_LOAD_MORE_ENABLE:
        setLoadMoreStatus(false);
        lvMsg.setSelection(ChatMsg.MAX_MSG_NUM);
        break;
      // No more history: this stops load-more attempts for the rest of the fragment's life.
      case AC_LOAD_MORE_DISABLE:
        setLoadMoreStatus(false);
        mCanLoadMore = false;
        break;
      case AC_LOAD_RECEIVE_MSG:
        mAdapter.notifyDataSetChanged();
        lvMsg.setSelection(mAdapter.getCount());
        break;
    }
  }

  public void refresh(long id, int status) {
    if(mAdapter != null){
      mAdapter.refresh(id, status);
    }
  }

  public void setMember(Map<String, Member> members) {
    if(mAdapter != null){
      mAdapter.setMember(members);
    }
  }

  @SuppressWarnings("unchecked")
  public void loadMsgList(Intent intent) {
    if (mAdapter == null) {
      Log.e(TAG, "loadMsgList() mAdapter is null.");
      return;
    }
    // The list is handed to the adapter directly, so later addMsg calls append to this same list.
    List<ChatMsg> list = intent.getParcelableArrayListExtra("k_list");
    Log.d(TAG, "loadMsgList(" + isGroup + ")");
    mAdapter.setMsgList(list);
    int count = list.size();
    lvMsg.setSelection(count);
    // A full page means older messages may exist. A shorter page means the history is complete.
    mCanLoadMore = count >= ChatMsg.MAX_MSG_NUM;
  }

  public void sendTextMsg() {
    // Empty or null text is not sent. A toast is shown instead.
    if (mText != null && mText.length() > 0) {
      ChatMsg msg = new ChatMsg(true);
      msg.type = ChatMsg.MSG_TEXT;
      msg.setGroup(isGroup);
      msg.body = mText;
      mAdapter.addMsg(msg);
      lvMsg.setSelection(mAdapter.getCount());
      startService(CMD_SEND_MSG, msg);
    } else {
      Log.e(TAG, "sendTextMsg() text is null.");
      ToastUtils.showLongToast("不能发送空消息哦");
    }
  }

  public void sendFaceMsg(String name) {
    ChatMsg msg = new ChatMsg(true);
    msg.type = ChatMsg.MSG_FACE;
    msg.setGroup(isGroup);
    msg.body = name;
    mAdapter.addMsg(msg);
    lvMsg.setSelection(mAdapter.getCount());
    startService(CMD_SEND_MSG, msg);
  }

  public void sendVoiceMsg(long id, String path, long dur) {
    // Unlike the text and face paths, this sets the sender, id and modify time explicitly from the
    // caller's id.
    final ChatMsg msg = new ChatMsg();
    msg.sUid = String.valueOf(DataManager.instance().getUserInfo().getUid());
    msg.type = ChatMsg.MSG_VOICE;
    msg.isSend = true;
    msg.setGroup(isGroup);
    msg.id = id;
    msg.lastModify = id;
    msg.path = path;
    msg.duration = dur;
    mAdapter.addMsg(msg);
    lvMsg.setSelection(mAdapter.getCount());
    startService(CMD_SEND_MSG, msg);
  }

  /**
   * Does nothing if the fragment is not attached to a context. Without a message, only the command
   * is sent.
   */
  protected void startService(int act, ChatMsg msg){
    Context ctx = getContext();
    if(ctx == null){
      Log.e(TAG, "startService() ctx is null.");
      return;
    }
    Log.d(TAG, "startService() cmd = " + act);
    Intent intent = new Intent(ctx, ChatService.class);
    intent.putExtra("k_cmd", act);
    if(msg != null) {
      intent.putExtra("k_msg", msg);
    }
    ctx.startService(intent);
  }

  /**
   * Keeps the adapter's spinner row and the local in-progress flag in step.
   */
  private void setLoadMoreStatus(boolean isLoading) {
    Log.d(TAG, "setLoadMoreStatus() isLoading=" + isLoading);
    mAdapter.setLoadMorePullDown(isLoading);
    isLoadMoreStatus = isLoading;
  }
}
