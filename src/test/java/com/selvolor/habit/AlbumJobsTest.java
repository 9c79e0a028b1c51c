/*
 * Drives the album screens as a logged-in member with a bound device: the album lists, the song
 * lists, each song's action sheet, favouriting, playing and sharing. Results are checked in three
 * places: toasts, the player intents captured after clearStarted(), and the favourites kept on the
 * server. Each song list has a header at position 0, so song n is at position n. This is why
 * songs() waits for n + 1 rows and why sheet() takes a 1-based number.
 */
package com.selvolor.habit;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.HabitTheme;
import com.selvolor.player.PlayMainActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlbumJobsTest extends HabitTestBase {

    ListView songs(ThemeDetailBaseActivity a, int n) throws Exception {
        ListView lv = a.findViewById(R.id.lv_music);
        // Waits because the songs load asynchronously after the screen opens.
        waitFor(() -> lv.getAdapter().getCount() == n + 1);   // the header and the songs
        return lv;
    }

    JSONObject favourites(long dev) throws Exception {
        // Reads the server's song list for album uid 1 on the device. The tests count this list as
        // the device's favourites.
        return api(appToken(), "/api/album/songList", "albumUid", 1, "deviceUid", dev).getJSONObject("data");
    }

    @Test
    public void albumListAlbumSongsPlayFavouriteShare() throws Exception {
        long dev = bind(outside("13800000001"), null);
        HomeActivity home = loginHome("13800000001");
        // A category with no albums shows the retry view, while category 4 lists two albums and
        // hides it.
        ActivityCtrl.toThemeListActivity(home, 9, 3, "没有");
        ThemeListActivity none = next(ThemeListActivity.class);
        waitFor(() -> none.findViewById(R.id.ly_retry).getVisibility() == View.VISIBLE);
        ActivityCtrl.toThemeListActivity(home, 4, 3, "儿歌");
        ThemeListActivity list = next(ThemeListActivity.class);
        ListView lv = list.findViewById(R.id.lv_theme);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        assertEquals(View.GONE, list.findViewById(R.id.ly_retry).getVisibility());
        assertEquals("经典儿歌", text(lv.getAdapter().getView(0, null, lv), R.id.tv_name));
        lv.performItemClick(null, 0, 0);
        ThemeDetailInfoActivity info = next(ThemeDetailInfoActivity.class);
        ListView music = songs(info, 3);

        clearStarted();
        // Row 2 is the second song, so the player gets index 1, album 401 and the full three-song
        // list.
        music.performItemClick(null, 2, 0);   // plays the list from the second song
        Intent play = playerCommand();
        assertEquals(1, play.getIntExtra("k_idx", -1));
        assertEquals(401, play.getLongExtra("k_pid", 0));
        assertEquals(3, play.<HabitMusic>getParcelableArrayListExtra("k_list").size());

        // Collecting on the album screen adds all three songs at once. A second tap removes them
        // all.
        info.findViewById(R.id.tv_collect).performClick();   // the whole album
        waitFor(() -> "收藏成功".equals(lastToast()));
        assertEquals(3, favourites(dev).getJSONArray("songList").size());
        click(info.findViewById(R.id.tv_collect));
        waitFor(() -> "取消收藏成功".equals(lastToast()));
        assertEquals(0, favourites(dev).getJSONArray("songList").size());

        click(info.findViewById(R.id.tv_share));
        MusicShareActivity share = next(MusicShareActivity.class);
        share.findViewById(R.id.iv_qq).performClick();   // no QQ here
        waitFor(() -> "分享失败".equals(lastToast()));
        // The share link is built on the configured server host, even when the share itself fails.
        assertTrue(MyApplication.getInstance().getMusicShareUrl().startsWith(app.getString(R.string.watch_server_host)));
    }

    /** The sheet of the n-th song (1-based) of an album screen. */
    MusicMoreActivity sheet(ListView music, int n) throws Exception {
        // Builds a fresh row view for the song and taps its more button, which opens the action
        // sheet.
        music.getAdapter().getView(n, null, music).findViewById(R.id.iv_more).performClick();
        return next(MusicMoreActivity.class);
    }

    @Test
    public void favouritesAlbumFollowsTheSongSheet() throws Exception {
        Object[] me = outside("13800000001");
        long dev = bind(me, null);
        // Puts two songs in the device's favourites before login, so the favourites screen lists
        // them.
        api((String) me[1], "/api/favorite/addSong", "deviceUid", dev, "songList", Arrays.asList(40101, 50101));
        HomeActivity home = loginHome("13800000001");
        home.findViewById(R.id.ly_mine).performClick();
        ListView[] mine = new ListView[1];
        // The mine tab builds its list asynchronously, so the test polls until the view and its
        // adapter both exist.
        waitFor(() -> (mine[0] = home.findViewById(R.id.my_list)) != null && mine[0].getAdapter() != null);
        mine[0].performItemClick(null, 0, 0);   // 我的收藏
        ThemeDetailCollectActivity favs = next(ThemeDetailCollectActivity.class);
        ListView music = songs(favs, 2);
        assertEquals("ABC Song", text(music.getAdapter().getView(1, null, music), R.id.tv_name));

        MusicMoreActivity more = sheet(music, 1);
        TextView collect = more.findViewById(R.id.tv_collect);
        assertEquals("取消收藏", collect.getText().toString());
        clearStarted();
        // Removing a favourite from the sheet closes the sheet and sends a player command (k_cmd
        // 9). The test runs that command through the play service by hand, and that is what
        // shrinks the list to one song.
        collect.performClick();
        waitFor(more::isFinishing);
        assertEquals("取消收藏成功", lastToast());
        // The sheet's result goes back to the favourites screen before the command is read.
        back(favs, more);
        Intent cmd = playerCommand();
        assertEquals(9, cmd.getIntExtra("k_cmd", 0));
        playService().onStartCommand(cmd, 0, 1);
        waitFor(() -> music.getAdapter().getCount() == 2);
        assertEquals(1, favourites(dev).getJSONArray("songList").size());
    }

    @Test
    public void songSheetPlaysAndShares() throws Exception {
        bind(outside("13800000001"), null);
        HomeActivity home = loginHome("13800000001");
        ActivityCtrl.toThemeDetailActivity(home, theme(401, "经典儿歌"), 3);
        ThemeDetailInfoActivity info = next(ThemeDetailInfoActivity.class);
        ListView music = songs(info, 3);

        clearStarted();
        MusicMoreActivity more = sheet(music, 3);
        // Playing on the phone sends command 5 with page 0, index 2 (the third song) and k_flag
        // true, and it opens the player screen. Playing on the device sends page 1.
        more.findViewById(R.id.tv_phone_play).performClick();
        Intent play = playerCommand();
        assertEquals(5, play.getIntExtra("k_cmd", 0));
        assertEquals(0, play.getIntExtra("k_page", -1));
        assertEquals(2, play.getIntExtra("k_idx", -1));
        assertTrue(play.getBooleanExtra("k_flag", false));
        assertEquals(PlayMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        more = sheet(music, 1);
        more.findViewById(R.id.tv_device_play).performClick();
        assertEquals(1, playerCommand().getIntExtra("k_page", -1));
        // Takes the player screen started by the device play, so it does not stay queued.
        shadowOf(app).getNextStartedActivity();

        more = sheet(music, 1);
        more.findViewById(R.id.tv_share).performClick();
        MusicShareActivity share = next(MusicShareActivity.class);
        share.findViewById(R.id.iv_wx).performClick();   // the real WeChat SDK: no WeChat here
        assertEquals("您还没有安装微信", lastToast());
        // A WeChat share with no WeChat installed toasts and closes the share screen, so the sheet
        // is opened again for the Weibo share.
        assertTrue(share.isFinishing());
        more = sheet(music, 1);
        more.findViewById(R.id.tv_share).performClick();
        next(MusicShareActivity.class).findViewById(R.id.iv_wb).performClick();
        assertEquals("您还没有安装微博", lastToast());
    }

    @Test
    public void collectTappedWithNoNetworkCanBeTappedAgain() throws Exception {
        long dev = bind(outside("13800000001"), null);
        HomeActivity home = loginHome("13800000001");
        ActivityCtrl.toThemeDetailActivity(home, theme(401, "经典儿歌"), 3);
        ThemeDetailInfoActivity info = next(ThemeDetailInfoActivity.class);
        songs(info, 3);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // The active network is cleared for the first tap and then restored. The first tap only
        // toasts, and it leaves the collect button enabled for a second tap that succeeds.
        shadowOf(cm).setActiveNetworkInfo(null);
        View collect = info.findViewById(R.id.tv_collect);
        click(collect);
        assertEquals(info.getString(R.string.network_not_connnect), lastToast());
        shadowOf(cm).setActiveNetworkInfo(net);
        assertTrue(collect.isEnabled());
        click(collect);
        waitFor(() -> "收藏成功".equals(lastToast()));
        assertEquals(3, favourites(dev).getJSONArray("songList").size());
    }

    /**
     * Builds the smallest theme the detail screen needs, with only the album uid and the title.
     */
    static HabitTheme theme(long albumUid, String title) {
        HabitTheme t = new HabitTheme();
        t.setAlbumUid(albumUid);
        t.setTitle(title);
        return t;
    }
}
