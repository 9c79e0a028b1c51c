/*
 * Robolectric tests of the chat feature: ChatActivity's message list; sending voice, text and
 * faces; receiving text, voice and images; chat video playback; and clearing one device's chat.
 * family() builds a two-account family on WatchServer around one device, and the other account
 * acts only through server APIs; deliver() feeds the pushes the server recorded back into the app.
 * runService keeps one ChatService alive and passes MsgManageService to the base class, while
 * other services never run. Work moves between the activity, services and background threads, so
 * tests alternate runStartedServices, settle and waitFor. Some helpers use reflection to read
 * private adapter, view and server fields.
 */
package com.selvolor.chat;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.AppTest;
import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.Device;
import com.selvolor.entity.IWatchColumn;
import com.selvolor.net.DataManager;
import com.selvolor.push.MsgManageService;
import com.selvolor.stubs.server.WatchServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatJobsTest extends AppTest {
    /**
     * The device address every test binds through family().
     */
    private static final String MAC = "18fe349aa3c4";
    /**
     * Created on the first ChatService start in runService, then reused for every later start in
     * the same test.
     */
    private ServiceController<ChatService> chat;
    /**
     * Account uids for this phone and the other phone, and the shared device uid, all set by
     * family().
     */
    private long me, other, dev;
    private String otherTok;

    // ---------------------------------------------------------------- jobs

    @Test
    public void openChatFromHomeShowsStoreMembersAndClearsUnread() throws Exception {
        family();
        // Twenty-four read messages with ids and times 1000 to 1023, plus one new pushed message,
        // make 25 in all.
        for (int i = 0; i < 24; i++) stored(1000 + i, "旧" + i);
        sendText(otherTok, "你好");
        deliver(me);
        HomeActivity home = start(HomeActivity.class);
        // The pushed message is counted as unread in the store before the chat opens.
        waitFor(() -> ChatMsg.getNum(app) == 1);

        click(home.findViewById(R.id.ly_chat));
        ChatActivity act = next(ChatActivity.class);
        ListView lv = open(act);
        assertEquals("小P", ((TextView) act.findViewById(R.id.tv_single)).getText().toString());
        assertEquals(0, ChatMsg.getNum(app));
        // The first page holds 20 rows, the newest last, so the pushed message from the other
        // account sits at row 19 under its relation name.
        assertEquals(20, lv.getAdapter().getCount());
        waitFor(() -> name(lv, 19).equals("爸爸"));
        assertEquals("你好", ((TextView) row(lv, 19).findViewById(R.id.tv_msg)).getText().toString());

        lv.setSelection(0);                                    // pull to the top: the older page
        com.selvolor.host.AppStart.settle(200);
        // The scroll listener is fetched by reflection, and the idle state is fired at position 0
        // to ask for the older page, which brings the list to all 25.
        scrollListener(lv).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        runStartedServices();
        waitFor(() -> count(lv) == 25);
    }

    @Test
    public void openFromNotificationGoesHomeOnBack() throws Exception {
        family();
        ChatActivity act = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("fromNotification", true)).setup().get();
        open(act);
        act.onBackPressed();
        next(HomeActivity.class);
        assertTrue(act.isFinishing());
    }

    @Test
    public void holdToTalkSendsVoiceOffTheMainThread() throws Exception {
        family();
        ListView lv = open(start(ChatActivity.class));
        ChatActivity act = (ChatActivity) lv.getContext();
        View rec = act.findViewById(R.id.tv_record);

        touch(rec, MotionEvent.ACTION_DOWN);                   // too short: refused
        touch(rec, MotionEvent.ACTION_UP);
        assertEquals(act.getString(R.string.record_short), lastToast());
        assertEquals(0, count(lv));

        // The hold lasts about 1.7 s, which reaches the server as duration 2.
        record(rec);
        assertEquals(1, count(lv));
        // The progress bar stays while the message is unsent; status 2 marks it sent and hides the
        // bar.
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.pb_status).getVisibility());
        runStartedServices();                                  // ChatService uploads on its send thread
        waitFor(() -> item(lv, 0).status == 2);
        // The sent payload is read from the pushes the server recorded for the other account, and
        // voice shows as type 1.
        JSONObject v = last102(other);
        assertEquals(1, v.getIntValue("type"));
        assertEquals(2, v.getIntValue("duration"));
        assertEquals(View.GONE, row(lv, 0).findViewById(R.id.pb_status).getVisibility());
    }

    @Test
    public void failedVoiceShowsRetryThatResends() throws Exception {
        family();
        ListView lv = open(start(ChatActivity.class));
        // The server stops listening, so the upload fails and the row gets status 1 with its retry
        // icon.
        network(false);
        record(((ChatActivity) lv.getContext()).findViewById(R.id.tv_record));
        runStartedServices();
        waitFor(() -> item(lv, 0).status == 1);
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.iv_status).getVisibility());
        // Nothing reached the other account while the network was down.
        assertEquals(null, last102(other));

        network(true);
        // The failed time is kept so the store check below can show that the resend wrote a later
        // time.
        long failedAt = item(lv, 0).lastModify;
        row(lv, 0).findViewById(R.id.iv_status).performClick();
        runStartedServices();
        waitFor(() -> item(lv, 0).status == 2);
        assertEquals(1, last102(other).getIntValue("type"));
        // the resend time and state reach the store
        waitFor(() -> column("cl_last_modify") > failedAt && column("cl_msg_status") == 2);
    }

    @Test
    public void textFieldSendsTextAndFacesSend() throws Exception {
        family();
        ListView lv = open(start(ChatActivity.class));
        ChatActivity act = (ChatActivity) lv.getContext();
        View faces = act.findViewById(R.id.iv_face), panel = act.findViewById(R.id.ly_face);   // found before rows with these ids
        assertEquals(View.GONE, panel.getVisibility());
        // Switching to text input shows the field and hides the hold-to-talk button.
        click(act.findViewById(R.id.iv_msg));
        EditText et = act.findViewById(R.id.tv_msg);
        assertEquals(View.VISIBLE, et.getVisibility());
        assertTrue(et.isShown());
        assertFalse(act.findViewById(R.id.tv_record).isShown());
        et.setText("good night");
        // The IME send action sends the text and clears the field.
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        runStartedServices();
        assertEquals(1, count(lv));                            // no debug row beside it
        waitFor(() -> item(lv, 0).status == 2);
        assertEquals("good night", last102(other).getString("value"));
        assertEquals("", et.getText().toString());

        // The face panel opens on the face button, and the chosen face is sent as type 8 with its
        // name as the value.
        click(faces);
        com.selvolor.host.AppStart.settle(300);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(act.findViewById(R.id.iv_face_kaixin));
        runStartedServices();
        waitFor(() -> count(lv) == 2 && item(lv, 1).status == 2);
        JSONObject face = last102(other);
        assertEquals(8, face.getIntValue("type"));
        assertEquals("kaixin", face.getString("value"));
    }

    @Test
    public void receivedMessagesShowAndVoicePlaysAndIsRead() throws Exception {
        family();
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class).setup();
        ListView lv = open(screen.get());
        sendText(otherTok, "宝宝睡了吗");
        // The other phone also uploads a voice clip for the device, so two messages arrive: text
        // first, then voice.
        upload("/api/chat/sendToDevice", otherTok, dev);
        deliver(me);
        waitFor(() -> count(lv) == 2);
        assertEquals("宝宝睡了吗", ((TextView) row(lv, 0).findViewById(R.id.tv_msg)).getText().toString());
        ChatMsg voice = item(lv, 1);
        // Type 1 is voice, and its unread dot stays until it is played.
        assertEquals(1, voice.type);
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.iv_read).getVisibility());
        assertEquals(2, ChatMsg.getNum(app));                  // unread in the store: the home badge counts them
        screen.pause().resume();                               // leaving the chat reads what it showed; the voice waits for its play
        assertEquals(1, ChatMsg.getNum(app));
        waitFor(() -> new File(voice.path).isFile());          // fetched with DownloadUtil

        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it; this gives the downloaded file a 2000 ms length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(voice.path)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A one-element array lets the anonymous observer set a flag the test can read.
        boolean[] changed = {false};
        app.getContentResolver().registerContentObserver(IWatchColumn.URI_CHAT_GROUP, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean self) {
                changed[0] = true;
            }
        });
        row(lv, 1).findViewById(R.id.ly_voice).performClick();
        runStartedServices();
        waitFor(voice::isPlaying);
        waitFor(() -> ChatMsg.getNum(app) == 0);               // the voice is marked read in the store
        assertTrue(changed[0]);                                // and who observes the store hears of it
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.iv_read).getVisibility());
    }

    @Test
    public void receivedImagesPageFromTheTappedOne() throws Exception {
        family();
        // Each upload returns the stored picture's URL under "costomPicture"; its last path
        // segment is the object key.
        String a = upload("/api/auth/setCustomPicture", otherTok, null).getString("costomPicture");
        String b = upload("/api/auth/setCustomPicture", otherTok, null).getString("costomPicture");
        for (String url : new String[]{a, b})
            api(null, "/app/api/oss", "suid", other, "suid_t", 1, "deviceUid", dev, "pl",
                    new JSONArray().fluentAdd(obj("102", obj("type", "16", "duration", "0",
                            "value", java.util.Base64.getEncoder().encodeToString(url.substring(url.lastIndexOf('/') + 1).getBytes())))));
        deliver(me);
        // Received images are saved under files/voice_rec/cg by object key; the first file is then
        // deleted to force a fetch.
        File fa = new File(app.getFilesDir(), "voice_rec/cg/" + a.substring(a.lastIndexOf('/') + 1));
        File fb = new File(app.getFilesDir(), "voice_rec/cg/" + b.substring(b.lastIndexOf('/') + 1));
        waitFor(() -> fa.isFile() && fb.isFile());             // saved under the object's name
        assertTrue(fa.delete());

        ListView lv = open(start(ChatActivity.class));
        assertEquals(2, count(lv));
        // Building the first row is enough to start fetching its missing image again.
        row(lv, 0);
        waitFor(fa::isFile);                                    // a missing image comes from OSS again

        row(lv, 1).findViewById(R.id.ly_face).performClick();
        ImageDetailActivity detail = next(ImageDetailActivity.class);
        TextView title = detail.findViewById(R.id.tv_title);
        // Tapping the second image opens the pager on it, and the title counts position over
        // total.
        assertEquals("(2/2)", title.getText().toString());
        android.support.v4.view.ViewPager vp = detail.findViewById(R.id.vp_img);
        vp.setCurrentItem(0);
        assertEquals("(1/2)", title.getText().toString());
    }

    @Test
    public void reusedRowShowsItsOwnMissingImage() throws Exception {
        family();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            String url = upload("/api/auth/setCustomPicture", otherTok, null).getString("costomPicture");
            String key = url.substring(url.lastIndexOf('/') + 1);
            api(null, "/app/api/oss", "suid", other, "suid_t", 1, "deviceUid", dev, "pl", new JSONArray().fluentAdd(obj("102",
                    obj("type", "16", "duration", "0", "value", java.util.Base64.getEncoder().encodeToString(key.getBytes())))));
            files.add(new File(app.getFilesDir(), "voice_rec/cg/" + key));
        }
        // Six texts after the two images push them out of view, so their rows are the ones reused.
        for (int i = 0; i < 6; i++) sendText(otherTok, "晚安" + i);   // the images scroll out of sight
        deliver(me);
        waitFor(() -> files.get(0).isFile() && files.get(1).isFile());
        assertTrue(files.get(1).delete());
        ListView lv = open(start(ChatActivity.class));
        // The first image is on disk, so building its row starts a load.
        View row = row(lv, 0);                                  // the first is on disk: its load starts
        // The same row view is passed as convertView for the second image, whose file was deleted.
        ImageView reused = lv.getAdapter().getView(1, row, lv).findViewById(R.id.iv_img);   // the row is reused for the second, missing
        // The wait is long enough for the first image's load to finish, but it must not land on
        // the reused view.
        com.selvolor.host.AppStart.settle(1500);
        assertEquals(R.drawable.chat_default_img, shownRes(reused));      // the first one's load does not reach it
    }

    @Test
    public void chatVideoPlaysPausesAndSeeks() throws Exception {
        family();
        File f = new File(app.getFilesDir(), "v.mp4");
        // Any existing file will do as the path, because the prepared callback is fired by hand
        // below.
        write(f, 64);
        ChatVideoActivity act = Robolectric.buildActivity(ChatVideoActivity.class,
                new Intent(app, ChatVideoActivity.class).putExtra("k_path", f.getPath())).setup().get();
        VideoView vv = act.findViewById(R.id.video_view);
        ShadowVideoView sv = shadowOf(vv);
        assertEquals(f.getPath(), sv.getVideoPath());
        sv.getOnPreparedListener().onPrepared(null);
        assertTrue(vv.isPlaying());
        click(act.findViewById(R.id.iv_play_mid));
        assertFalse(vv.isPlaying());
        click(act.findViewById(R.id.iv_play_btm));
        assertTrue(vv.isPlaying());
        SeekBar sb = act.findViewById(R.id.sb_play);
        // With max 10000, a user change to 4000 seeks the video to 4000 ms, shown as 00:04.
        sb.setMax(10000);
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 4000, true);
        assertEquals(4000, vv.getCurrentPosition());
        assertEquals("00:04", ((TextView) act.findViewById(R.id.tv_pos)).getText().toString());
    }

    @Test
    public void unbindingClearsOnlyThatDevicesChat() throws Exception {
        family();
        // One message is stored in this device's group and one in another group, jid 999; there is
        // also a search key for each device.
        stored(1, "这台");
        ChatMsg elsewhere = new ChatMsg();
        elsewhere.sUid = String.valueOf(me);
        elsewhere.tUid = "9";
        elsewhere.jid = "999";
        elsewhere.isGroup = true;
        elsewhere.id = 2;
        elsewhere.insert(app.getContentResolver());
        com.selvolor.entity.SearchKey.add(app, "儿歌");
        ContentValues key = new ContentValues();
        key.put("cl_suid", String.valueOf(me));
        key.put("cl_dev_uid", "999");
        key.put("cl_key", "故事");
        app.getContentResolver().insert(IWatchColumn.URI_SEARCH_KEY, key);
        // Clearing the current device's list must empty its group and leave the other group's
        // message untouched.
        DynaMsg.clearList(app, DataManager.instance().getCurrentDevice());
        ArrayList<ChatMsg> list = new ArrayList<>();
        ChatMsg.queryGroup(app.getContentResolver(), list, String.valueOf(dev));
        assertEquals(0, list.size());
        ChatMsg.queryGroup(app.getContentResolver(), list, "999");
        assertEquals(1, list.size());
        // Only the other device's key survives, so the clear also removed the key added through
        // SearchKey.add.
        try (Cursor c = app.getContentResolver().query(IWatchColumn.URI_SEARCH_KEY, new String[]{"cl_key"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("故事", c.getString(0));
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void anotherDevicesChatStartsWithItsOwnSingleList() throws Exception {
        family();
        // A single, non-group message from this account to the device.
        ChatMsg single = new ChatMsg();
        single.sUid = String.valueOf(me);
        single.tUid = String.valueOf(dev);
        single.id = 1;
        single.insert(app.getContentResolver());
        List<Integer> sizes = new ArrayList<>();
        // Records the size of the list each single-message load broadcast carries.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sizes.add(((List<?>) intent.getSerializableExtra("k_list")).size());
            }
        }, new IntentFilter("action.load.single.msg"));
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class).setup();
        open(first.get());
        first.pause().stop().destroy();

        api(appToken(), "/api/bind/bindDev", "mac", "18fe349aa3c5");   // a second device; it becomes the current one
        List<Device> devices = JSON.parseArray(api(appToken(), "/api/bind/getBindDev").getJSONObject("data")
                .getJSONArray("bindDevList").toJSONString(), Device.class);
        DataManager.instance().setDevices(devices);
        // Makes the newly bound device, the one whose uid differs from dev, the current device.
        for (Device d : devices) if (d.getDeviceUid() != dev) DataManager.instance().setCurrentDevice(d);
        open(start(ChatActivity.class));
        // The first device's chat loaded its one single message, and the second device's chat
        // started with an empty list.
        assertEquals("[1, 0]", sizes.toString());
    }

    // ---------------------------------------------------------------- the app's side

    /** Another account binds the device first (admin); this phone's account logs in and is agreed. */
    private void family() throws Exception {
        other = WatchServer.addAccount("13800000002", "abc123");
        otherTok = token("13800000002");
        // The other account binds first and gets the device uid; this phone's account then asks to
        // bind, and the other account must confirm it with result code 0.
        dev = api(otherTok, "/api/bind/bindDev", "mac", MAC).getJSONObject("data").getLongValue("deviceUid");
        me = login("13800000001");
        String tok = appToken();
        api(tok, "/api/bind/bindDev", "mac", MAC);
        assertEquals(0, api(otherTok, "/api/bind/confirmBindDev", "deviceUid", dev, "customUid", me).getIntValue("resultCode"));
        // The relation names are what rows show as the sender's name, such as 爸爸 for the other
        // account.
        api(otherTok, "/api/bind/modifyContact", "deviceUid", dev, "customUid", other, "relation", "爸爸");
        api(tok, "/api/bind/modifyContact", "deviceUid", dev, "customUid", me, "relation", "妈妈");
        // The app's DataManager gets the device list from the server, and the first device becomes
        // current.
        JSONArray devs = api(tok, "/api/bind/getBindDev").getJSONObject("data").getJSONArray("bindDevList");
        List<Device> list = JSON.parseArray(devs.toJSONString(), Device.class);
        DataManager.instance().setDevices(list);
        DataManager.instance().setCurrentDevice(list.get(0));
        // The settle lets Home's work run, and the loops that follow drain the activity and
        // service starts recorded meanwhile, so tests see only their own.
        com.selvolor.host.AppStart.settle(300);
        while (shadowOf(app).getNextStartedActivity() != null) ;   // what Home started meanwhile
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /** The chat service keeps running once started (the app asks whether it runs); pushes go to MsgManageService; the rest stays unstarted. */
    @Override
    protected void runService(Intent it) {
        String cls = it.getComponent().getClassName();
        if (cls.equals(ChatService.class.getName())) {
            // On first start the service is created and listed as running in the ActivityManager
            // shadow, so app code that asks whether it runs finds it.
            if (chat == null) {
                chat = Robolectric.buildService(ChatService.class, it).create();
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = it.getComponent();
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
            }
            // Every start intent, the first one included, is delivered to the same service
            // instance.
            chat.withIntent(it).startCommand(0, 1);
        } else if (cls.equals(MsgManageService.class.getName())) {
            super.runService(it);
        }
    }

    /** Opens the chat screen and lets its service answer; returns the message list. */
    private ListView open(ChatActivity act) throws Exception {
        // Five rounds of running services and settling give the screen's requests and the
        // service's replies time to pass back and forth.
        for (int i = 0; i < 5; i++) {
            runStartedServices();
            com.selvolor.host.AppStart.settle(300);
        }
        ListView lv = act.findViewById(R.id.lv_msg);
        // The adapter counts as loaded once its private message list has been set.
        waitFor(() -> lv.getAdapter() != null && loaded(lv));
        return lv;
    }

    /** Push messages the server has for an account, handed to MsgManageService as MsgCompensateServeice does. */
    private void deliver(long uid) throws Exception {
        // Every payload the server recorded for the account is handed over; a second round then
        // runs services started while the first was handled.
        for (JSONObject data : WatchServer.pushed(uid)) deliverPush(data);
        runStartedServices();
        com.selvolor.host.AppStart.settle(500);
        runStartedServices();
    }

    private void record(View rec) throws Exception {
        touch(rec, MotionEvent.ACTION_DOWN);
        // A 600-byte file stands as the microphone's recording, written after the press starts and
        // before the release.
        write(new File(app.getFilesDir(), "voice_send/ve_tmp.amr"), 600);   // what the microphone wrote
        // The wait is real time, long enough to avoid the too-short refusal.
        Thread.sleep(1700);
        touch(rec, MotionEvent.ACTION_UP);
    }

    private void touch(View v, int action) {
        // Both timestamps are now; the point is x 10, y equal to the display height in pixels.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10,
                v.getResources().getDisplayMetrics().heightPixels, 0);
        v.dispatchTouchEvent(e);
    }

    private void stored(long id, String text) {
        // A read group text (type 4) from this account in the device's group, with lastModify
        // equal to id so order follows id.
        ChatMsg m = new ChatMsg();
        m.sUid = String.valueOf(me);
        m.tUid = String.valueOf(other);
        m.jid = String.valueOf(dev);
        m.isGroup = true;
        m.isRead = true;
        m.id = id;
        m.lastModify = id;
        m.type = 4;
        m.body = text;
        m.insert(app.getContentResolver());
    }

    /**
     * Reads one column from the first sent group message in the store, or -1 when there is none.
     */
    private long column(String col) {
        try (android.database.Cursor c = app.getContentResolver().query(IWatchColumn.URI_CHAT_GROUP, new String[]{col},
                "cl_msg_send=1", null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private static boolean loaded(ListView lv) {
        try {
            // Reflection failures are rethrown unchecked so the lambda passed to waitFor can call
            // this.
            Field f = ChatAdapter.class.getDeclaredField("mMsgList");
            f.setAccessible(true);
            return f.get(lv.getAdapter()) != null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int shownRes(ImageView iv) throws Exception {
        // ImageView keeps the resource id last given to setImageResource in this private field.
        Field f = ImageView.class.getDeclaredField("mResource");
        f.setAccessible(true);
        return f.getInt(iv);
    }

    private static int count(ListView lv) {
        return lv.getAdapter().getCount();
    }

    private static ChatMsg item(ListView lv, int i) {
        return (ChatMsg) lv.getAdapter().getItem(i);
    }

    private static String name(ListView lv, int i) {
        return ((TextView) row(lv, i).findViewById(R.id.tv_name)).getText().toString();
    }

    private static AbsListView.OnScrollListener scrollListener(ListView lv) throws Exception {
        // AbsListView has no public getter for its scroll listener, so the field is read directly.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        return (AbsListView.OnScrollListener) f.get(lv);
    }

    // ---------------------------------------------------------------- the other phone and the network

    private void sendText(String tok, String text) throws Exception {
        // The text travels as Base64 of its UTF-8 bytes under key "102", type 4, with msg_id 1 and
        // tuid_t 2.
        api(tok, "/app/api/message/send", "suid", other, "suid_t", 1, "deviceUid", dev, "msg_id", "1",
                "pl", new JSONArray().fluentAdd(obj("102", obj("type", "4", "duration", "0", "tuid_t", "2",
                        "value", java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))))));
    }

    private JSONObject last102(long uid) {
        List<JSONObject> all = WatchServer.pushed(uid);
        // Scans the pushes from newest to oldest and returns the first chat payload; null means
        // nothing was sent to that account.
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject pl = all.get(i).getJSONArray("pl").getJSONObject(0);
            if (pl.containsKey("102")) return pl.getJSONObject("102");
        }
        return null;
    }

    /** A multipart upload: a PNG from the server's media (head picture) or a voice clip for the device. */
    private JSONObject upload(String path, String tok, Long deviceUid) throws Exception {
        // Each call fetches a PNG under a new nanoTime name; the same bytes go up as a picture or,
        // when a device uid is given, as a 3-second voice clip.
        byte[] png = new OkHttpClient().newCall(new Request.Builder().url(WatchServer.get().base() + "/media/img/p" + System.nanoTime() + ".png").build()).execute().body().bytes();
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", deviceUid == null ? "h.png" : "c.amr", RequestBody.create(MediaType.parse("application/octet-stream"), png));
        if (deviceUid != null) mb.addFormDataPart("deviceUid", String.valueOf(deviceUid)).addFormDataPart("duration", "3");
        return api(tok, path, mb.build()).getJSONObject("data");
    }

    /** The phone loses (false) or regains (true) the network: the server stops or listens again, keeping its state. */
    private static void network(boolean up) throws Exception {
        WatchServer s = WatchServer.get();
        Field f = WatchServer.class.getDeclaredField("http");
        f.setAccessible(true);
        List<?> servers = (List<?>) f.get(s);
        if (!up) {
            // stop(0) closes each listener at once, while the server object and its data stay.
            for (Object h : servers) ((com.sun.net.httpserver.HttpServer) h).stop(0);
            return;
        }
        // The stopped listeners are dropped, and the private listen method opens the same two
        // ports again.
        servers.clear();
        Method listen = WatchServer.class.getDeclaredMethod("listen", int.class, int.class);
        listen.setAccessible(true);
        listen.invoke(s, s.port(), s.port() + 1);
    }

    private static void write(File f, int size) throws Exception {
        // Creates missing parent directories, then writes size zero bytes.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[size]);
        }
    }

    private static JSONObject obj(Object... kv) {
        // The ordered flag keeps keys in insertion order; arguments alternate between key strings
        // and values, so their count must be even.
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}
