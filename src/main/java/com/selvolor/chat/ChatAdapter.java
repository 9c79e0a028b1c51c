/*
 * Renders a chat conversation in a ListView: sent and received rows for text, face, voice, image
 * and video messages, plus an optional "loading more" row at the top. The list is set or appended
 * to from outside, and each change calls notifyDataSetChanged so that getView rebinds rows through
 * a ViewHolder. Clicks on the rows' child views drive resending, voice playback and opening media,
 * and persistent changes go through the abstract doStartService. Member lookups, pending-download
 * names and the playing voice message are static, so every adapter instance shares them. Playback
 * state comes back through onPlayState, which clears the playing message.
 */
package com.selvolor.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvolor.R;
import com.selvolor.family.Member;
import com.selvolor.family.MemberUtil;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ChatAdapter extends BaseAdapter implements View.OnClickListener, IChatKey {
  private static final String TAG = ChatAdapter.class.getSimpleName();

  /**
   * Each instance has its own SimpleDateFormat, which is not thread-safe. That is acceptable here
   * because formatting only happens in getView on the UI thread.
   */
  private final SimpleDateFormat mSdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
  private static final HashMap<String, Integer> mFaceMap = new HashMap<>();
  private static final HashMap<String, Member> mMemberMap = new HashMap<>();
  private static final ArrayList<String> mNameList = new ArrayList<>();
  /**
   * This is the voice message that was last started. onClick compares it by identity to tell a
   * pause/resume tap from a tap on a new message.
   */
  private static ChatMsg mPlayChatMsg;

  private Activity mActivity;
  private LayoutInflater mInflater;

  private final float mMinWidth;
  private final float mMaxWidth;
  private final float mUnitWidth;

  private ChatPlayer mPlayer;
  private String mPath, mSelfName;
  private boolean isLoadMore;
  private List<ChatMsg> mMsgList;

  public ChatAdapter(Activity activity) {
    mActivity = activity;
    mPath = activity.getFilesDir().getPath() + "/head/";
    mInflater = LayoutInflater.from(activity);

    // Voice bubble width grows linearly with duration from mMinWidth to mMaxWidth. For example, at
    // density 2 and 1080 px wide, the minimum is 144 px and the maximum is 680 px. A duration of
    // MAX_RECORD_TIME/1000 gives exactly the maximum width.
    final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
    mMinWidth = 72 * dm.density;
    mMaxWidth = dm.widthPixels - 200 * dm.density;
    mUnitWidth = ((mMaxWidth - mMinWidth) * 1000) / MAX_RECORD_TIME;
  }

  public void setPlayer(ChatPlayer player) {
    mPlayer = player;
  }

  public void setMsgList(List<ChatMsg> list) {
    mMsgList = list;
    notifyDataSetChanged();
  }

  public void addMsg(ChatMsg msg) {
    if(mMsgList != null){
      mMsgList.add(msg);
      notifyDataSetChanged();
    }
  }

  /**
   * Finds the first message with a matching id and redraws only if its status actually changed.
   * The loop stops at that first match.
   */
  public void refresh(long id, int status) {
    for (ChatMsg cm : mMsgList) {
      if (cm.id == id) {
        if (cm.status != status) {
          cm.status = status;
          notifyDataSetChanged();
        }
        break;
      }
    }
  }

  static {
    mFaceMap.put("deyi", R.drawable.face_deyi);
    mFaceMap.put("ganga", R.drawable.face_ganga);
    mFaceMap.put("kaixin", R.drawable.face_kaixin);
    mFaceMap.put("ku", R.drawable.face_ku);
    mFaceMap.put("shengqi", R.drawable.face_shengqi);
    mFaceMap.put("weixiao", R.drawable.face_weixiao);
    mFaceMap.put("xihuan", R.drawable.face_xihuan);
    mFaceMap.put("yun", R.drawable.face_yun);
  }

  /**
   * Members are merged into the static map rather than replacing it, so entries from earlier calls
   * remain visible to every adapter.
   */
  public void setMember(Map<String, Member> members) {
    mMemberMap.putAll(members);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // When load-more is on, row 0 is the spinner. For example, 20 messages give 21 rows.
    return (mMsgList == null ? 0 : mMsgList.size()) + (isLoadMore ? 1 : 0);
  }

  @Override
  public ChatMsg getItem(int position) {
    // Shifts past the spinner row, so with load-more on, position 5 maps to message 4. Position 0
    // must not be asked for in that state.
    return mMsgList.get(isLoadMore ? position - 1 : position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public boolean isEnabled(int position) {
    // Rows are never list-selectable. Taps are handled only by the listeners set on child views in
    // getView.
    return false;
  }

  @Override
  public int getViewTypeCount() {
    // Type 0 is a sent message, type 1 is a received message and type 2 is the load-more row. This
    // lets the ListView hand back a convertView of the same layout.
    return  3;
  }

  @Override
  public int getItemViewType(int position) {
    if (isLoadMore) {
      return position == 0 ? 2 : (getItem(position).isSend ? 0 : 1);
    }
    return getItem(position).isSend ? 0 : 1;
  }

  public void setLoadMorePullDown(boolean isLoadMore) {
    this.isLoadMore = isLoadMore;
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final int type = getItemViewType(position);
    if (type == 2) {
      View llLoadRoot = convertView;
      if (llLoadRoot == null) {
        llLoadRoot = mInflater.inflate(R.layout.chat_load_more, parent, false);
      }
      return llLoadRoot;
    }

    View root;
    ViewHolder holder;
    // A new row gets its holder and its click listeners once. Recycled rows reuse both through the
    // view tag.
    if (convertView == null) {
      holder = new ViewHolder();
      if (type == 1) {
        root = mInflater.inflate(R.layout.chat_msg_rec_item, parent, false);
      } else {
        root = mInflater.inflate(R.layout.chat_msg_send_item, parent, false);
      }
      holder.ivHead = (ImageView) root.findViewById(R.id.iv_head);
      holder.tvTime = (TextView) root.findViewById(R.id.tv_time);
      holder.tvName = (TextView) root.findViewById(R.id.tv_name);
      holder.tvMsg = (TextView) root.findViewById(R.id.tv_msg);
      holder.ivVoice = root.findViewById(R.id.iv_voice);
      holder.pbVoice = root.findViewById(R.id.pb_voice);
      holder.llVoice = root.findViewById(R.id.ll_voice);
      holder.lyVoice = root.findViewById(R.id.ly_voice);
      holder.tvDur = (TextView) root.findViewById(R.id.tv_dur);
      holder.ivRead = root.findViewById(R.id.iv_read);
      holder.pbStatus = root.findViewById(R.id.pb_status);
      holder.ivStatus = (ImageView) root.findViewById(R.id.iv_status);
      holder.ivFace = (ImageView) root.findViewById(R.id.iv_face);
      holder.ivImg = (ImageView) root.findViewById(R.id.iv_img);
      holder.lyFace = root.findViewById(R.id.ly_face);
      holder.lyFace.setOnClickListener(this);
      holder.lyVoice.setOnClickListener(this);
      holder.ivPlay = root.findViewById(R.id.iv_play);
      holder.tvMvDur = (TextView) root.findViewById(R.id.tv_mv_dur);
      holder.vwCover = root.findViewById(R.id.vw_cover);
      holder.vwEpy = root.findViewById(R.id.vw_epy);
      root.setTag(holder);
    } else {
      root = convertView;
      holder = (ViewHolder) root.getTag();
    }

    final ChatMsg item = getItem(position);
    // The message is stored in the tag so onClick can recover it from the clicked view.
    holder.lyFace.setTag(item);
    String imgUrl = null, name = "";
    switch (item.type) {
      case ChatMsg.MSG_VOICE:
        holder.lyFace.setVisibility(View.GONE);
        holder.tvMsg.setVisibility(View.GONE);
        holder.llVoice.setVisibility(View.VISIBLE);
        String text = item.duration + "'";
        holder.tvDur.setText(text);
        // Clears any compound drawable that a previous binding of this recycled view may have left
        // on the duration text.
        holder.tvDur.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // The unread dot exists only on received voice rows. It stays visible until onClick marks
        // the message read.
        if (!item.isSend) {
          holder.ivRead.setVisibility(item.isRead ? View.GONE : View.VISIBLE);
        }
        float width = mMinWidth + item.duration * mUnitWidth;
        if (width >= mMaxWidth) {
          width = mMaxWidth;
        }
        holder.lyVoice.getLayoutParams().width = (int) width;
        holder.lyVoice.requestLayout();
        holder.lyVoice.setTag(item);
        // The background of pbVoice is cast to AnimationDrawable, so the layout must use an
        // animation list there. The animation is started or stopped to match isPlaying.
        if (item.isPlaying()) {
          Log.i(TAG, "isPlaying:" + item.id);
          holder.pbVoice.setVisibility(View.VISIBLE);
          ((AnimationDrawable) holder.pbVoice.getBackground()).start();
          holder.ivVoice.setVisibility(View.GONE);
        } else {
          ((AnimationDrawable) holder.pbVoice.getBackground()).stop();
          holder.pbVoice.setVisibility(View.GONE);
          holder.ivVoice.setVisibility(View.VISIBLE);
        }
        break;
      case ChatMsg.MSG_TEXT:
        holder.lyFace.setVisibility(View.GONE);
        holder.llVoice.setVisibility(View.GONE);
        holder.tvMsg.setVisibility(View.VISIBLE);
        holder.tvMsg.setText(item.body);
        break;
      case ChatMsg.MSG_FACE:
        holder.llVoice.setVisibility(View.GONE);
        holder.tvMsg.setVisibility(View.GONE);
        // A face name with no entry in mFaceMap falls back to a generic face drawable.
        if (mFaceMap.containsKey(item.body)) {
          holder.ivFace.setImageResource(mFaceMap.get(item.body));
        } else {
          holder.ivFace.setImageResource(R.drawable.biaoqing);
        }
        holder.lyFace.setVisibility(View.VISIBLE);
        holder.ivFace.setVisibility(View.VISIBLE);
        holder.ivImg.setVisibility(View.GONE);
        holder.ivPlay.setVisibility(View.GONE);
        holder.tvMvDur.setVisibility(View.GONE);
        holder.vwCover.setVisibility(View.GONE);
        holder.tvMvDur.setVisibility(View.GONE);
        break;
      case ChatMsg.MSG_IMG: {
        setImage(holder, item);
        holder.ivPlay.setVisibility(View.GONE);
        holder.tvMvDur.setVisibility(View.GONE);
        break;
      }
      case ChatMsg.MSG_MV: {
        setImage(holder, item);
        holder.ivPlay.setVisibility(View.VISIBLE);
        holder.tvMvDur.setVisibility(View.VISIBLE);
        holder.tvMvDur.setText(CommonUtil.getDur(item.duration));
        break;
      }
    }
    // Only sent messages show status. The failure icon also becomes a resend button whose tag
    // carries the message.
    if (item.isSend) {
      switch (item.status) {
        case SEND_STATUS_ONGOING:
          holder.pbStatus.setVisibility(View.VISIBLE);
          holder.ivStatus.setVisibility(View.GONE);
          break;
        case SEND_STATUS_FAIL:
          holder.pbStatus.setVisibility(View.GONE);
          holder.ivStatus.setVisibility(View.VISIBLE);
          holder.ivStatus.setOnClickListener(this);
          holder.ivStatus.setTag(item);
          break;
        case SEND_STATUS_OK:
          holder.pbStatus.setVisibility(View.GONE);
          holder.ivStatus.setVisibility(View.GONE);
          break;
      }
    }
    // The message id is formatted as an epoch-millisecond timestamp.
    holder.tvTime.setText(mSdf.format(new Date(item.id)));
    // A sent message whose sender is known updates mSelfName. Later sent rows whose sender is
    // missing from the map reuse that name, or fall back to the default self label.
    if (item.isSend) {
      if (mMemberMap.containsKey(item.sUid)) {
        Member m = mMemberMap.get(item.sUid);
        imgUrl = m.head;
        name = m.name;
        mSelfName = name;
        holder.tvName.setText(mSelfName);
      } else if(TextUtils.isEmpty(mSelfName)){
        holder.tvName.setText(R.string.mb_self);
      } else {
        holder.tvName.setText(mSelfName);
      }

    } else if (mMemberMap.containsKey(item.tUid)) {
      Member m = mMemberMap.get(item.tUid);
      imgUrl = m.head;
      name = m.name;
      holder.tvName.setText(name);
    } else {
      holder.tvName.setText(R.string.unknown);
    }
    // If the member is unknown, name is empty and imgUrl is null here.
    MemberUtil.setHead(mActivity, holder.ivHead, mPath, name, imgUrl);
    // Only the last row keeps its spacer as INVISIBLE, so it still takes up space as bottom
    // padding. All other rows collapse it.
    if (getCount() == position + 1) {
      holder.vwEpy.setVisibility(View.INVISIBLE);
    } else {
      holder.vwEpy.setVisibility(View.GONE);
    }
    return root;
  }

  /**
   * Shared layout for image and video rows. The caller then sets the play icon and duration
   * overlay.
   */
  private void setImage(ViewHolder holder, ChatMsg item){
    holder.llVoice.setVisibility(View.GONE);
    holder.tvMsg.setVisibility(View.GONE);
    holder.ivFace.setVisibility(View.GONE);
    holder.ivImg.setVisibility(View.VISIBLE);
    holder.lyFace.setVisibility(View.VISIBLE);
    holder.vwCover.setVisibility(View.VISIBLE);

    // mNameList holds the file names whose download has already been requested, so a missing file
    // is fetched once, not on every rebind. A name is dropped from the list once its file exists
    // locally.
    File file = new File(item.path);
    String key = file.getName();
    if (file.exists()) {
      mNameList.remove(key);
      Glide.with(mActivity).load(item.path).into(holder.ivImg);
    } else {
      Glide.with(mActivity).clear(holder.ivImg); // a recycled row's pending load is not this message's
      if (mNameList.contains(key)) {
        holder.ivImg.setImageResource(R.drawable.chat_default_img);
      } else {
        mNameList.add(key);
        AliOssService.getInstance().getFile(null, file.getName(), item.path, mActivity, true);
        holder.ivImg.setImageResource(R.drawable.chat_default_img);
      }
    }
  }

  private class ViewHolder {
    ImageView ivHead, ivStatus, ivFace, ivImg;
    View ivVoice, ivRead, ivPlay, vwCover, vwEpy;
    TextView tvTime, tvName, tvMsg, tvDur, tvMvDur;
    View pbVoice, pbStatus, llVoice, lyVoice, lyFace;
  }

  /**
   * The face/image container is handled first. Every other clicked view is expected to carry a
   * ChatMsg tag.
   */
  @Override
  public void onClick(View v) {
    if(v.getId() == R.id.ly_face){
      onClickImg((ChatMsg)v.getTag(), v);
      return;
    }

    final ChatMsg msg = (ChatMsg) v.getTag();
    switch (v.getId()) {
      // Resend marks the message ongoing and, if it is not already last, moves it to the end of
      // the list. The service is then asked to update it.
      case R.id.iv_status:
        msg.updateCol = "resend";
        msg.status = SEND_STATUS_ONGOING;
        msg.lastModify = System.currentTimeMillis();
        if (msg != getItem(getCount() - 1)) {
          mMsgList.remove(msg);
          mMsgList.add(msg);
        }
        notifyDataSetChanged();
        doStartService(CMD_UPDATE_MSG, msg);
        break;
      case R.id.ly_voice:
        // Tapping the same message toggles playback. A non-zero return from startPlay is treated
        // as failure and clears the playing flag.
        if (mPlayChatMsg == msg) {
          if (!mPlayer.isPlaying()) {
            if (mPlayer.startPlay(msg) != 0) {
              msg.setPlaying(false);
            }
          } else {
            msg.setPlaying(false);
            mPlayer.stop(PLAY_STOP);
          }
        } else {
          // The first play of an unread received message marks it read and persists this through
          // the service.
          if (!msg.isSend) {
            if (!msg.isRead) {
              msg.isRead = true;
              msg.updateCol = "cl_msg_Read";
              doStartService(CMD_UPDATE_MSG, msg);
            }
          }
          if (mPlayChatMsg != null) {
            mPlayChatMsg.setPlaying(false);
          }
          if (mPlayer.startPlay(msg) != 0) {
            msg.setPlaying(false);
          }
          mPlayChatMsg = msg;
        }
        notifyDataSetChanged();
        break;
    }
  }

  /**
   * Only image and video messages react. A missing local file shows a toast instead of opening
   * anything.
   */
  private void onClickImg(ChatMsg msg, View view) {
    if(msg.type != ChatMsg.MSG_IMG && msg.type != ChatMsg.MSG_MV){
      return;
    }
    File file = new File(msg.path);
    if(!file.exists()){
      if(msg.type == ChatMsg.MSG_IMG){
        ToastUtils.showLongToast(R.string.image_not_exists);
      } else {
        ToastUtils.showLongToast(R.string.video_not_exists);
      }
      return;
    }

    // The image viewer gets the paths of all image messages whose files exist, plus the tapped
    // message.
    if(msg.type == ChatMsg.MSG_IMG){
      ArrayList<String> list = new ArrayList<>();
      for(ChatMsg cm : mMsgList){
        if(cm.type == ChatMsg.MSG_IMG && (new File(cm.path).exists())){
          list.add(cm.path);
        }
      }
      final Intent intent = new Intent(mActivity, ImageDetailActivity.class);
      intent.putExtra("k_list", list);
      intent.putExtra("k_msg", msg);
      mActivity.startActivity(intent);
    } else if(msg.type == ChatMsg.MSG_MV) {
      ChatVideoActivity.startActivity(mActivity, msg.path, view);
    }
  }

  /**
   * Completion, error and stop all end playback of the current message. Every state, including
   * other values, triggers a redraw.
   */
  public void onPlayState(int state) {
    Log.i(TAG, "onPlayState:" + state);
    switch (state) {
      case PLAY_COMPLETION:
      case PLAY_ERROR:
      case PLAY_STOP:
        if (mPlayChatMsg != null) {
          mPlayChatMsg.setPlaying(false);
          mPlayChatMsg = null;
        }
        break;
      default:
        break;
    }
    notifyDataSetChanged();
  }

  protected abstract void doStartService(int act, ChatMsg msg);
}
