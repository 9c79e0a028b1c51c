/*
 * Drives the search screen end to end against the stubbed server: from Home it opens search and
 * checks the hot words, the suggestions shown while typing, the three result tabs, the command
 * sent to the player when a song is tapped, and the history list. The helpers only wrap waits.
 * open clicks Home's entry and takes the activity started next. search waits for the key field to
 * be enabled before it types and fires the keyboard's search action. tab polls the fragment
 * manager for a laid-out fragment of a given class, and results waits for a list to hold an exact
 * count.
 */
package com.selvolor.habit;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.HabitMusic;
import com.selvolor.widget.TextGroup;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SearchJobsTest extends HabitTestBase {

    /**
     * Home may inflate the search entry after it opens, so the click waits for it. The one-slot
     * array carries the found view out of the lambda, which can only use effectively final locals.
     */
    SearchActivity open(HomeActivity home) throws Exception {
        View[] entry = new View[1];
        waitFor(() -> (entry[0] = home.findViewById(R.id.ly_search)) != null);
        entry[0].performClick();
        return next(SearchActivity.class);
    }

    /** Types a key and presses the keyboard's search key once the last search has answered. */
    static void search(SearchActivity s, String key) throws Exception {
        EditText et = s.findViewById(R.id.et_key);
        waitFor(et::isEnabled);
        // The key is set before the action fires, so the handler reads this text and not the
        // previous key.
        et.setText(key);
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static <T extends Fragment> T tab(SearchActivity s, Class<T> cls) throws Exception {
        Object[] f = new Object[1];
        waitFor(() -> {
            // A fragment counts only once its view exists, so results() can look up lv_ret in it
            // at once. If several fragments match, the last one found is kept.
            for (Fragment x : s.getSupportFragmentManager().getFragments()) if (cls.isInstance(x) && x.getView() != null) f[0] = x;
            return f[0] != null;
        });
        return cls.cast(f[0]);
    }

    static ListView results(Fragment f, int n) throws Exception {
        ListView lv = f.getView().findViewById(R.id.lv_ret);
        // The count must match exactly, so a list still showing the previous key's results at
        // another size keeps the wait going.
        waitFor(() -> lv.getAdapter().getCount() == n);
        return lv;
    }

    @Test
    public void searchHotWordsSuggestionsResultsAndHistory() throws Exception {
        // The outside account binds first and so becomes the device's admin. The app then logs in
        // with the same phone, so Home opens with that device.
        bind(outside("13800000001"), null);
        SearchActivity s = open(loginHome("13800000001"));
        TextGroup hot = s.findViewById(R.id.tg_hot);
        waitFor(() -> hot.getChildCount() == 6);
        assertEquals("晚安", ((TextView) hot.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, s.findViewById(R.id.ly_history).getVisibility());
        // An empty key is not searched; it only shows a toast.
        search(s, "");
        assertEquals("请输入搜索内容", lastToast());

        // suggestions while typing, from the hot words; they follow the text
        EditText et = s.findViewById(R.id.et_key);
        // Only the text is set, with no search action, and the suggestion list appears from the
        // hot words.
        et.setText("晚");
        ListView keys = s.findViewById(R.id.lv_key);
        assertEquals(View.VISIBLE, keys.getVisibility());
        assertEquals("晚安", keys.getAdapter().getItem(0));
        et.setText("小");
        // With "小" only one hot word matches, so the suggestions are filtered again on each change
        // rather than added to.
        assertEquals(1, keys.getAdapter().getCount());
        assertEquals("小星星", keys.getAdapter().getItem(0));
        keys.performItemClick(null, 0, 0);

        // three tabs: all (albums then songs), albums, songs
        ListView all = results(tab(s, SearchRetAllFrag.class), 2);
        assertEquals("晚安小星星", ((HabitMusic) all.getAdapter().getItem(0)).getTitle());
        s.findViewById(R.id.tv_music).performClick();
        ListView songs = results(tab(s, SearchRetMusicFrag.class), 2);
        // Earlier service starts are drained, so playerCommand() returns the command caused by
        // this tap.
        clearStarted();
        songs.performItemClick(null, 1, 0);
        Intent play = playerCommand();
        // The tapped index travels with the whole result list, so the service plays entry 1 of
        // k_list.
        assertEquals(1, play.getIntExtra("k_idx", -1));
        assertEquals("小星星", play.<HabitMusic>getParcelableArrayListExtra("k_list").get(1).getTitle());

        search(s, "儿歌");
        s.findViewById(R.id.tv_album).performClick();
        ListView albums = results(tab(s, SearchRetAlbumFrag.class), 3);
        albums.performItemClick(null, 0, 0);
        assertEquals(401, next(ThemeDetailInfoActivity.class).mTheme.getAlbumUid());

        // the history keeps the ten newest of eleven keys
        for (int i = 1; i <= 9; i++) search(s, "key" + i);
        // The keys so far are 小星星, 儿歌, key1 to key9, then 小星星 again. The repeat moves to the front
        // instead of adding an entry. Of the eleven keys, 儿歌 is the oldest and drops, which leaves
        // 小星星 and then key9 down to key1.
        search(s, "小星星");
        ((EditText) s.findViewById(R.id.et_key)).setText("");
        TextGroup history = s.findViewById(R.id.tg_history);
        assertEquals(10, history.getChildCount());
        assertEquals("小星星", ((TextView) history.getChildAt(0)).getText().toString());
        assertEquals("key1", ((TextView) history.getChildAt(9)).getText().toString());
        // Deleting the history hides its panel again, as before any search.
        s.findViewById(R.id.iv_delete).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.ly_history).getVisibility());
    }
}
