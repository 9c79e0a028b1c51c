/*
 * Exercises the music player service and its screens against the stubbed server, with one
 * PlayService instance held in a field. Before each test the catalogue file is read, so each
 * song's audio URL is registered with MediaPlayer's shadow at its listed length, and then the
 * service is obtained. After each test the service is destroyed. runService is overridden so that
 * only intents aimed at PlayService reach that instance. deliver runs those started commands and
 * then lets the looper settle, and tests call it after each click that sends a command. Helpers
 * open an album screen, tap a song or push one to a device, and switch devices. The tests then
 * poll the player screen's texts and drawables.
 */
package com.selvolor.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.AppTest;
import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.HabitTheme;
import com.selvolor.habit.MusicMoreActivity;
import com.selvolor.habit.ThemeDetailInfoActivity;
import com.selvolor.net.DataManager;
import com.selvolor.settings.SwitchDeviceActivity;
import com.selvolor.host.AppStart;
import com.selvolor.stubs.server.WatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerJobsTest extends AppTest {
    /**
     * The instance under test. It is replaced after a simulated restart, so stopPlayer destroys
     * whichever instance is current.
     */
    private PlayService service;

    @Before
    public void songs() throws Exception {
        // the songs the server serves: MediaPlayer's shadow accepts them, each its catalogue length
        JSONObject cat = JSONObject.parseObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/catalogue.json")), StandardCharsets.UTF_8));
        // The catalogue nests songs in albums, and albums in album types; every song is walked.
        for (Object t : cat.getJSONArray("albumTypes"))
            for (Object a : ((JSONObject) t).getJSONArray("albums"))
                for (Object s : ((JSONObject) a).getJSONArray("songs")) {
                    JSONObject song = (JSONObject) s;
                    // Each URL is built from the server base and the songUid. The catalogue's
                    // duration is in seconds, so 80 s becomes 80000 ms, the seek bar maximum
                    // checked later. The second argument sets no preparation delay.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WatchServer.get().base() + "/media/audio/" + song.getLong("songUid") + ".wav"),
                            new ShadowMediaPlayer.MediaInfo(song.getIntValue("duration") * 1000, 0));
                }
        service = playService();
    }

    @After
    public void stopPlayer() throws Exception {
        // Destroys the current instance, including one a test has already swapped in.
        service.onDestroy();
    }

    /** A click on a screen, past the screens' 500 ms guard against repeated clicks. */
    private static void click(Activity a, int id) throws InterruptedException {
        click(a.findViewById(id));
    }

    /** Of the services the app started, the commands to PlayService reach the bound one. */
    @Override
    protected void runService(Intent i) {
        // An intent with no component, or one aimed at another service, is dropped. A PlayService
        // command goes straight to onStartCommand with zero flags and start id.
        if (i.getComponent() != null && PlayService.class.getName().equals(i.getComponent().getClassName()))
            service.onStartCommand(i, 0, 0);
    }

    /** Hands the commands the app sent to PlayService to it; runs the looper. */
    private void deliver() throws InterruptedException {
        runStartedServices();
        // Running the services only queues work. The 300 ms settle lets the service and the
        // screens act on it before the test polls.
        AppStart.settle(300);
    }

    /** An account with the devices (by MAC) bound on the server, logged in through the app; returns Home. */
    private HomeActivity home(String phone, String... macs) throws Exception {
        HomeActivity home = homeWithDevices(phone, null, macs);
        AppStart.settle(500);
        // Activities started during login are forgotten, so later next() calls see only the ones
        // the test causes.
        drain();
        return home;
    }

    private void drain() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /** The server's play-state pushes (2031, 2032) so far, handed to MsgManageService as MsgCompensateServeice does. */
    private void deliverPushes(long uid) throws InterruptedException {
        for (JSONObject msg : WatchServer.pushed(uid)) {
            String pl = msg.getJSONArray("pl").toJSONString();
            // The pl array is matched as JSON text on the quoted code keys, so any other push,
            // such as a bind request, is skipped.
            if (pl.contains("\"2031\"") || pl.contains("\"2032\"")) deliverPush(msg);
        }
        AppStart.settle(1000);
    }

    private static int res(View v) {
        // The drawable is identified by the resource it was created from, so tests can compare it
        // with R.drawable ids such as pause or play.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private ThemeDetailInfoActivity album(long albumUid) throws InterruptedException {
        HabitTheme theme = new HabitTheme(1);
        theme.setAlbumUid(albumUid);
        ThemeDetailInfoActivity a = Robolectric.buildActivity(ThemeDetailInfoActivity.class,
                new Intent(app, ThemeDetailInfoActivity.class).putExtra("k_theme", theme).putExtra("k_action", 3)).setup().get();
        ListView lv = a.findViewById(R.id.lv_music);
        // Row 0 is the header, so more than one row means the album's songs have loaded.
        waitFor(() -> lv.getAdapter().getCount() > 1);
        return a;
    }

    /** Taps a song row of the album (the list's row 0 is the header). */
    private void tapSong(long albumUid, int row) throws InterruptedException {
        ((ListView) album(albumUid).findViewById(R.id.lv_music)).performItemClick(null, row + 1, 0);
        // The tap only starts a PlayService command, and deliver hands it to the service.
        deliver();
    }

    /** A song of the album played on the device through its "more" sheet (小P播放); ends on the player. */
    private PlayMainActivity pushToDevice(long albumUid, int row) throws InterruptedException {
        ListView lv = album(albumUid).findViewById(R.id.lv_music);
        // Older started activities are dropped first, so next() below returns the "more" sheet
        // opened by this click.
        drain();
        // The row view is built through the adapter at row + 1, past the header, and its own more
        // button is clicked.
        lv.getAdapter().getView(row + 1, null, lv).findViewById(R.id.iv_more).performClick();
        click(next(MusicMoreActivity.class), R.id.tv_device_play);
        deliver();
        return next(PlayMainActivity.class);
    }

    /** Picks a bound device in the switch screen. */
    private void switchTo(int position) throws InterruptedException {
        SwitchDeviceActivity s = start(SwitchDeviceActivity.class);
        ListView lv = s.findViewById(R.id.setDeviceList);
        // The list fills from the server, so the click waits until the wanted row exists.
        waitFor(() -> lv.getAdapter().getCount() > position);
        lv.performItemClick(null, position, 0);
        AppStart.settle(300);
        // The switch can send PlayService commands. Settling first lets them be sent before
        // deliver runs them.
        deliver();
    }

    @Test
    public void albumSongPlaysOnPhoneAndSurvivesRestart() throws Exception {
        HomeActivity home = home("13800000101");
        // Row 1 of album 101 is 刷牙歌, 80 s long, which the checks below read as 01:20 and as a seek
        // maximum of 80000 ms.
        tapSong(101, 1);
        // The pause drawable means a song is playing, because the button shows the action a tap
        // would take.
        waitFor(() -> res(home.findViewById(R.id.iv_pd)) == R.drawable.pause);   // the bar on Home
        click(home, R.id.ly_play);
        PlayMainActivity p = next(PlayMainActivity.class);
        waitFor(() -> text(p, R.id.tv_name).equals("刷牙歌") && res(p.findViewById(R.id.iv_play)) == R.drawable.pause);
        assertEquals("01:20", text(p, R.id.tv_dur));
        assertEquals(80000, ((SeekBar) p.findViewById(R.id.sb_pos)).getMax());

        click(p, R.id.iv_play);
        deliver();
        // Each player click is followed by deliver, because the click only sends a command and the
        // screen changes once the service has run it.
        waitFor(() -> res(p.findViewById(R.id.iv_play)) == R.drawable.play);
        click(p, R.id.iv_play);
        deliver();
        waitFor(() -> res(p.findViewById(R.id.iv_play)) == R.drawable.pause);
        click(p, R.id.iv_next);
        deliver();
        waitFor(() -> text(p, R.id.tv_name).equals("小闹钟"));
        click(p, R.id.iv_last);
        deliver();
        waitFor(() -> text(p, R.id.tv_name).equals("刷牙歌"));
        click(p, R.id.iv_mode);
        deliver();
        // One tap on the mode button moves to random mode.
        waitFor(() -> res(p.findViewById(R.id.iv_mode)) == R.drawable.mode_rdm);

        // the service starts again: song and mode come back from the saved status
        service.onDestroy();
        // bindServices starts the service again, and the field is pointed at the new instance.
        AppStart.bindServices(app);
        service = playService();
        PlayMainActivity again = start(PlayMainActivity.class);
        waitFor(() -> text(again, R.id.tv_name).equals("刷牙歌"));
        assertEquals(R.drawable.mode_rdm, res(again.findViewById(R.id.iv_mode)));
        // The restored song shows the play drawable, so it comes back stopped.
        assertEquals(R.drawable.play, res(again.findViewById(R.id.iv_play)));
        // no device: the device tab asks for one
        click(again, R.id.ly_device);
        // With no bound device, the device tab opens a dialog instead of the device page.
        assertEquals(app.getString(R.string.no_bind_device), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
    }

    @Test
    public void playListMarksTheSongAndPlaysATappedOne() throws Exception {
        home("13800000102");
        tapSong(101, 0);
        PlayMainActivity p = start(PlayMainActivity.class);
        waitFor(() -> text(p, R.id.tv_name).equals("早安歌"));
        click(p, R.id.iv_list);
        PlayListActivity l = next(PlayListActivity.class);
        // Album 101 has three songs, and the title counts all of them.
        assertEquals("播放列表（3）", text(l, R.id.tv_title));
        ListView lv = l.findViewById(R.id.lv_music);
        // The playing row, row 0, shows the animation, while row 2 shows its number instead.
        waitFor(() -> lv.getAdapter().getView(0, null, lv).findViewById(R.id.pb_anim).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, lv.getAdapter().getView(2, null, lv).findViewById(R.id.tv_idx).getVisibility());
        lv.performItemClick(null, 2, 0);
        deliver();
        // Tapping row 2 plays 小闹钟, the same song that iv_next reached from row 1 in the first
        // test.
        waitFor(() -> text(p, R.id.tv_name).equals("小闹钟"));
    }

    @Test
    public void songPlaysOnDeviceAndFollowsItsState() throws Exception {
        home("13800000103", "18fe349aa3c4");
        // The account uid selects the push queue that deliverPushes reads.
        long uid = DataManager.instance().getUserInfo().getUid();
        PlayMainActivity p = pushToDevice(201, 0);
        waitFor(() -> text(p, R.id.tv_name).equals("月亮船") && res(p.findViewById(R.id.iv_play)) == R.drawable.pause);
        // Pushing to the device leaves the player on its device page.
        assertTrue(p.findViewById(R.id.ly_device).isSelected());
        waitFor(() -> ShadowToast.showedToast("推送成功"));

        click(p, R.id.iv_play);   // stop on the device
        deliver();
        // Stopping on the device flips the button to play, as it does on the phone.
        waitFor(() -> res(p.findViewById(R.id.iv_play)) == R.drawable.play);
        click(p, R.id.iv_plus);   // the device was at volume 5
        deliver();
        deliverPushes(uid);   // the device's own reports (2031)
        waitFor(() -> ShadowToast.showedToast("小P音量已调节至6"));
        // The device's own reports do not set it playing again.
        assertEquals(R.drawable.play, res(p.findViewById(R.id.iv_play)));

        WatchServer.deviceOnline("18fe349aa3c4", false);   // 2032: the device page is cleared
        deliverPushes(uid);
        // Going offline clears the song name on the device page.
        waitFor(() -> text(p, R.id.tv_name).isEmpty());
    }

    @Test
    public void offlineDeviceIsTold() throws Exception {
        home("13800000104", "18fe349aa3c6");
        pushToDevice(201, 0);
        // This second MAC is bound, but the push is answered with the device-offline toast.
        waitFor(() -> ShadowToast.showedToast("小P不在线"));
    }

    @Test
    public void switchingDeviceMovesTheDevicePage() throws Exception {
        home("13800000105", "18fe349aa3c4", "18fe349aa3c5");
        switchTo(0);
        // Row 1 of album 201 is 小熊睡觉了.
        PlayMainActivity p = pushToDevice(201, 1);
        waitFor(() -> text(p, R.id.tv_name).equals("小熊睡觉了"));
        switchTo(1);   // nothing on this one
        // Nothing plays on the second device, so its page shows no name and the play drawable.
        waitFor(() -> text(p, R.id.tv_name).isEmpty() && res(p.findViewById(R.id.iv_play)) == R.drawable.play);
        switchTo(0);   // its state from URL_GET_PLAY_STATUS
        waitFor(() -> text(p, R.id.tv_name).equals("小熊睡觉了") && res(p.findViewById(R.id.iv_play)) == R.drawable.pause);
    }

    @Test
    public void favouriteFromThePlayer() throws Exception {
        home("13800000106", "18fe349aa3c4");
        tapSong(102, 0);
        PlayMainActivity p = start(PlayMainActivity.class);
        waitFor(() -> text(p, R.id.tv_name).equals("三字经（一）"));
        // Row 0 of album 102, 三字经（一）, starts out not favourited.
        assertEquals(R.drawable.play_collect_no, res(p.findViewById(R.id.iv_collect)));
        click(p, R.id.iv_collect);
        waitFor(() -> ShadowToast.showedToast("收藏成功"));
        deliver();
        // The toast appears before deliver. The icon turns only once the commands that were sent
        // have reached the service.
        waitFor(() -> res(p.findViewById(R.id.iv_collect)) == R.drawable.play_collect_yes);
    }

    @Test
    public void songWithoutUrlStopsInsteadOfRecursing() throws Exception {
        HomeActivity home = home("13800000107");
        HabitMusic m = new HabitMusic();
        // The song has a title but no URL, so it cannot be prepared.
        m.setTitle("无地址");
        ArrayList<HabitMusic> list = new ArrayList<>();
        list.add(m);
        PlayStatus.clickListPlay(home, 0, 101, list, 0, null);
        deliver();   // formerly StackOverflowError: error -> next -> the same song -> error ...
        PlayMainActivity p = start(PlayMainActivity.class);
        waitFor(() -> text(p, R.id.tv_name).equals("无地址"));
        // Playback ends stopped on the same song: the name stays and the button shows play.
        assertEquals(R.drawable.play, res(p.findViewById(R.id.iv_play)));
    }

    @Test
    public void pausedSongDoesNotResumeForTheNextDevice() throws Exception {
        home("13800000108", "18fe349aa3c4", "18fe349aa3c5");
        switchTo(0);
        tapSong(101, 0);   // 早安歌 (95 s) on the phone for the first device
        PlayMainActivity p = start(PlayMainActivity.class);
        waitFor(() -> res(p.findViewById(R.id.iv_play)) == R.drawable.pause);
        switchTo(1);
        tapSong(201, 0);   // 月亮船 (210 s) for the second, then paused
        // Playing another album for the second device replaces the song on the phone.
        waitFor(() -> text(p, R.id.tv_name).equals("月亮船") && res(p.findViewById(R.id.iv_play)) == R.drawable.pause);
        click(p, R.id.iv_play);
        deliver();
        waitFor(() -> res(p.findViewById(R.id.iv_play)) == R.drawable.play);
        switchTo(0);
        // Switching back brings the first device's song back, stopped.
        waitFor(() -> text(p, R.id.tv_name).equals("早安歌"));
        click(p, R.id.iv_play);
        deliver();
        waitFor(() -> res(p.findViewById(R.id.iv_play)) == R.drawable.pause);
        // The 1.5 s pause gives a wrong resume time to show in the duration.
        AppStart.settle(1500);
        // 95 s reads 01:35, while the second device's 210 s song would read 03:30.
        assertEquals("01:35", text(p, R.id.tv_dur));   // formerly 03:30: the other device's song resumed
    }

    @Test
    public void theStatusSentToTheServiceKeepsTheSongLength() throws Exception {
        home("13800000111");
        tapSong(101, 1);   // 刷牙歌, 80 s
        PlayMainActivity p = start(PlayMainActivity.class);
        waitFor(() -> text(p, R.id.tv_dur).equals("01:20"));
        click(p, R.id.iv_next);
        Intent i;
        while ((i = AppStart.nextStartedService(app)).getIntExtra("k_cmd", 0) != PlayStatus.CMD_NEXT) runService(i);
        // The loop above runs the earlier intents in order and holds back the CMD_NEXT one, so its
        // parcelled status can be read before it runs. A dur of 80000 is the 80 s song in ms.
        assertEquals(80000, ((PlayStatus) i.getParcelableExtra("k_status")).dur);   // formerly 0: dur was not parcelled
        runService(i);
    }

    private static long playerThreads() {
        // Counts the live threads named MusicPlayer. Other tests can leave threads with that name,
        // so the checks compare against a baseline.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MusicPlayer") && t.isAlive()).count();
    }

    @Test
    public void anEndedServiceLeavesNoLoopOrThreadBehind() throws Exception {
        home("13800000112", "18fe349aa3c4");
        PlayMainActivity p = pushToDevice(201, 0);
        waitFor(() -> res(p.findViewById(R.id.iv_play)) == R.drawable.pause);
        // The count taken before destroying is the baseline.
        long threads = playerThreads();
        service.onDestroy();
        // The album image's rotation is read right after destroying and must not change during the
        // next 500 ms.
        float angle = p.findViewById(R.id.iv_album).getRotation();
        AppStart.settle(500);
        assertEquals(angle, p.findViewById(R.id.iv_album).getRotation(), 0f);   // formerly the device page's turning went on
        // Destroying the service ends exactly one MusicPlayer thread.
        waitFor(() -> playerThreads() == threads - 1);   // and the player's thread stayed
    }

    @Test
    public void aDeviceSongGoesWithItsOwnAlbum() throws Exception {
        home("13800000113", "18fe349aa3c4");
        long dev = DataManager.instance().getCurrentDevice().getDeviceUid();
        // Song 20102 is added to the device's favourites, which the test then pushes as album 1.
        api(appToken(), "/api/favorite/addSong", "deviceUid", dev, "songList", new JSONArray().fluentAdd(20102L));
        // The phone's page now holds album 101, which differs from the album pushed next.
        tapSong(101, 0);   // the phone page plays album 101
        pushToDevice(1, 0);   // 小熊睡觉了 from the favourites (album 1) on the device
        // The server then reports the album the device plays, which must be 1 (the favourites) and
        // not the phone's album.
        waitFor(() -> ShadowToast.showedToast("推送成功"));
        // formerly 201: the phone's album 101 went with it, which the server doesn't find the song in
        assertEquals(1, api(appToken(), "/api/album/getPlayStatus", "deviceUid", dev).getJSONObject("data").getLongValue("albumUid"));
    }

    @Test
    public void copyToDeviceWithNoPhoneSongIsIgnored() throws Exception {
        home("13800000114", "18fe349aa3c4");
        // A push command started while no song has been played on the phone.
        app.startService(new Intent(app, PlayService.class).putExtra("k_cmd", PlayStatus.CMD_PUSH));
        deliver();   // formerly NullPointerException: no phone song to copy
        PlayMainActivity p = start(PlayMainActivity.class);
        click(p, R.id.ly_device);
        AppStart.settle(300);
        // The device page stays empty because nothing was copied.
        assertEquals("", text(p, R.id.tv_name));
    }

    @Test
    public void aStoppedSongPausedByFocusLossStaysPaused() throws Exception {
        home("13800000115", "18fe349aa3c4", "18fe349aa3c5");
        switchTo(0);
        tapSong(101, 0);
        PlayMainActivity p = start(PlayMainActivity.class);
        waitFor(() -> res(p.findViewById(R.id.iv_play)) == R.drawable.pause);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the app's last focus request is called directly with a lasting loss.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);   // another app plays
        waitFor(() -> res(p.findViewById(R.id.iv_play)) == R.drawable.play);
        // After the switch, a song is played for the second device and then paused by the user.
        switchTo(1);   // stops the phone's song
        tapSong(201, 0);
        waitFor(() -> text(p, R.id.tv_name).equals("月亮船") && res(p.findViewById(R.id.iv_play)) == R.drawable.pause);
        click(p, R.id.iv_play);   // the user pauses
        deliver();
        waitFor(() -> res(p.findViewById(R.id.iv_play)) == R.drawable.play);
        app.startService(new Intent(app, PlayService.class).putExtra("k_cmd", PlayStatus.CMD_FOCUS));   // as leaving the chat sends
        deliver();
        // The settle gives a wrong resume time to happen before the button is checked.
        AppStart.settle(1500);
        assertEquals(R.drawable.play, res(p.findViewById(R.id.iv_play)));   // formerly it played again
    }
}
