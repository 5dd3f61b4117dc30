/*
 * Drives MainActivity's footer lists, search box and in-list playback against the stub server's
 * data. Each test starts only once Poll.synced has returned and a fresh activity is built. Lists
 * fill from background work, so checks go through awaitEquals, which idles the main looper and
 * sleeps until the value matches. The names and summary helpers read a ListView's adapter items,
 * skip ad rows and reduce the rest to a name list or a "count:first name" string the tests
 * compare.
 */
package com.welmevan.babyfunny.collections.list;

import static com.welmevan.babyfunny.collections.Poll.awaitEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welmevan.babyfunny.collections.DetailActivity;
import com.welmevan.babyfunny.collections.MainActivity;
import com.welmevan.babyfunny.collections.Poll;
import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.RingtonePlayer;
import com.welmevan.babyfunny.collections.adapter.RingtoneAdapter;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.model.Ringtone;
import com.welmevan.babyfunny.collections.network.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The four footer screens, the search and playing from a list, on MainActivity after the
 * start-up sync, against the stub server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private MainActivity main;

    @Before
    public void open() throws Exception {
        // The activity is opened only after the config task has cached the collections, so the
        // lists it loads at start read synced data.
        Poll.synced();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void home() throws Exception {
        awaitEquals("12:Rattle Shake", () -> summary(R.id.list_ringtone)); // the defaults, by index
        // Reloaded on "UpdateListView": without defaults, the server's top list remains
        AccountManager.getInstance().putStringSet("DEFAULT_ONLINE_CACHE_DATA", Collections.emptySet());
        // The explicit package sends the broadcast to the app's own receivers; it is handled while
        // awaitEquals idles the main looper on the next line.
        main.sendBroadcast(new Intent("UpdateListView").setPackage(main.getPackageName()));
        awaitEquals("12:Baby Shark Beat", () -> summary(R.id.list_ringtone));
    }

    @Test
    public void collections() throws Exception {
        main.findViewById(R.id.footer_collection).performClick();
        awaitEquals("4:Baby Sounds", () -> summary(R.id.list_collection));
        // Row 2 is the Animals collection; tapping it reloads the same list view with that
        // collection's four ringtones and sets the title to match.
        tapRow(R.id.list_collection, 2);
        awaitEquals("4:Puppy Bark", () -> summary(R.id.list_collection));
        awaitEquals("Animals", this::title);
        assertTrue(CollectionRingtoneFragment.collectionSelected);
    }

    @Test
    public void profile() throws Exception {
        // One downloaded ringtone is stored as JSON under this key, and one favorite is added
        // below; the profile list is expected to show the download first, then the favorite.
        AccountManager.getInstance().putStringSet("cached_data_down",
                Collections.singleton("{\"id\":\"3\",\"name\":\"Twinkle Little Star\",\"file\":\"/sdcard/3.wav\"}"));
        CommonUtils.toggleFavorite(main, Ringtone.newRingtone("5", "Duck Quack", "audio/5.wav"));
        main.findViewById(R.id.footer_profile).performClick();
        awaitEquals("[Twinkle Little Star, Duck Quack]", () -> names(R.id.list_profile).toString());
    }

    @Test
    public void moreApps() throws Exception {
        main.findViewById(R.id.footer_moreapp).performClick();
        awaitEquals("3:Baby Lullaby Player", () -> summary(R.id.list_more_app));
        // Row 1 is the second app of three; its store intent carries that app's package, not this
        // app's.
        tapRow(R.id.list_more_app, 1);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.kidsdrawing", store.getDataString());
    }

    @Test
    public void searchByQuery() throws Exception {
        AutoCompleteTextView box = openSearch();
        box.setText("duck");
        // onEditorAction with IME_ACTION_SEARCH runs the box's editor-action listener, the same
        // path as the keyboard's search key.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitEquals("[Duck Quack, Rubber Duck Squeak]", () -> names(R.id.list_ringtone).toString());
    }

    @Test
    public void searchByKeyword() throws Exception {
        AutoCompleteTextView box = openSearch();
        RecyclerView keywords = main.findViewById(R.id.list_keyword);
        // Three fixed rows, then the server's keywords
        awaitEquals("#TopDownloads", () -> keyword(keywords, 1));
        // Row 1 is #TopDownloads, so the result is the server's top list: 12 rows led by Baby
        // Shark Beat.
        keywords.getChildAt(1).performClick(); // the most downloaded first
        awaitEquals("12:Baby Shark Beat", () -> summary(R.id.list_ringtone));
        main.findViewById(R.id.layout_topbar_icon_search).performClick();
        openSearch(); // closed and opened again, the keywords show again
        awaitEquals("baby", () -> keyword(keywords, 3));
        // A server keyword row fills the box with its text and searches it, giving 5 rows here.
        keywords.getChildAt(3).performClick();
        assertEquals("baby", box.getText().toString());
        awaitEquals("5:Baby Shark Beat", () -> summary(R.id.list_ringtone));
    }

    @Test
    public void searchByHashtag() throws Exception {
        AutoCompleteTextView box = openSearch();
        box.setText("#f");
        // The suggestion filter runs asynchronously, so the one-entry count is polled rather than
        // read at once.
        awaitEquals(1, () -> box.getAdapter().getCount());
        assertEquals("#Funny", ((Ringtone) box.getAdapter().getItem(0)).getName());
        // The listener is called directly with null views, so only position 0 reaches it; picking
        // #Funny opens that collection with 6 rows and its title.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        awaitEquals("6:Baby Shark Beat", () -> summary(R.id.list_collection));
        awaitEquals("Funny", this::title);
    }

    @Test
    public void playFromList() throws Exception {
        awaitEquals("12:Rattle Shake", () -> summary(R.id.list_ringtone));
        // MediaInfo(1000, 0) gives the shadow player a 1000 ms clip with no preparation delay for
        // ringtone 11's URL, the first row, so play can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ApiClient.baseUrl + "audio/11.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView list = main.findViewById(R.id.list_ringtone);
        list.getChildAt(0).performClick();
        assertEquals(11, RingtonePlayer.getInstance().getCurrentId());
        // The tapped row plays, with its progress bar and detail button shown
        awaitEquals(true, RingtonePlayer.getInstance()::isPlaying);
        awaitEquals(View.VISIBLE, () -> list.getChildAt(0).findViewById(R.id.progressBarTimeRingDetail).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btn_click_detail).getVisibility());
        // The same row tapped again toggles its player off; awaitEquals waits for isPlaying to
        // turn false.
        list.getChildAt(0).performClick(); // a second tap pauses
        awaitEquals(false, RingtonePlayer.getInstance()::isPlaying);
        list.getChildAt(0).findViewById(R.id.btn_click_detail).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extras carry the row position, the ringtone as Gson JSON and the play state. isPlay
        // is false because the second tap paused it, and the default of true shows that the extra
        // was really sent.
        assertEquals(0, detail.getIntExtra("KeyPositionRingtone", -1));
        assertEquals("11", new Gson().fromJson(detail.getStringExtra("KeyRingtone"), Ringtone.class).getId());
        assertFalse(detail.getBooleanExtra("isPlay", true));
        // DetailActivity.ringtoneList is static, so the 12 rows handed over can be read without
        // starting the activity.
        assertEquals(12, DetailActivity.ringtoneList.size());
    }

    @Test
    public void adapterLeavesTheCallersListAlone() {
        // With ads off, no ad rows are mixed in, so the adapter count equals the ringtone count.
        AccountManager.getInstance().put("show_ads", false);
        List<Ringtone> rows = new ArrayList<>();
        RingtoneAdapter adapter = new RingtoneAdapter(main, "home", rows);
        rows.add(Ringtone.newRingtone("1", "Baby Laugh", "audio/1.wav"));
        // replaceItems gets the very list the adapter was built with, now one row longer;
        // afterwards the caller's list must still hold that one row and the adapter must show it.
        adapter.replaceItems(rows);
        assertEquals(1, rows.size());
        assertEquals(1, adapter.getCount());
    }

    private AutoCompleteTextView openSearch() {
        main.findViewById(R.id.layout_topbar_icon_search).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_search).getVisibility());
        return main.findViewById(R.id.search_box);
    }

    private static String keyword(RecyclerView keywords, int row) {
        View view = keywords.getChildAt(row);
        // A row the RecyclerView has not laid out yet gives "", so the polling caller retries
        // instead of failing on null.
        return view == null ? "" : ((TextView) view.findViewById(R.id.name_item)).getText().toString();
    }

    private void tapRow(int listId, int position) {
        ListView list = main.findViewById(listId);
        // The child index equals the position only while the list is unscrolled, with position 0
        // as its first child.
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.name_title)).getText().toString();
    }

    /**
     * The names a list shows, without ad rows.
     */
    private List<String> names(int listId) {
        List<String> names = new ArrayList<>();
        ListView list = main.findViewById(listId);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Lists whose items are plain strings are added as they are; Ringtone items with id
            // "nativeAd" are ad rows and are left out.
            if (!(item instanceof Ringtone)) names.add((String) item);
            else if (!"nativeAd".equals(((Ringtone) item).getId())) names.add(((Ringtone) item).getName());
        }
        return names;
    }

    private String summary(int listId) {
        List<String> names = names(listId);
        // For instance, names [Duck Quack, Rubber Duck Squeak] give "2:Duck Quack", and an empty
        // or missing list gives "0:".
        return names.size() + ":" + (names.isEmpty() ? "" : names.get(0));
    }
}
