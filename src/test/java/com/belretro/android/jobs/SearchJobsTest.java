/*
 * Exercises the search screen under Robolectric: typing a phrase, switching among the artist,
 * album, song and playlist tabs, paging with the load-more row, tapping results, rotation, offline
 * typing, and hidden phrases that switch test-user and debug preferences. Results reach the lists
 * in the background, so the tests settle the main looper for a set time before reading rows
 * through the Steps helpers. The searched helper stores in a static field the adapter that drew
 * the "Searching…" row. Later tests hand rows from one adapter to the other as recycled views, to
 * check that each adapter inflates its own layout when given the other's row.
 */
package com.belretro.android.jobs;

import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.ArtistPage;
import com.belretro.android.activity.PlaylistPage;
import com.belretro.android.activity.Search;
import com.belretro.android.host.AppHost;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Artist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search over four tabs, the phrases typed in search. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /** The phrase is searched on each tab; "Searching…" first, "No Results" where nothing matches. */
    @Test
    public void typedPhraseIsSearchedOnEachTab() throws Exception {
        Search search = Steps.search(null, R.id.search_artists_button);
        EditText box = search.findViewById(R.id.search_edit_text);
        AppHost.settle(300);
        box.setText("paper");
        // Sends the keyboard's search action, which is what starts a search; setting the text
        // alone does not.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Runs only one main-looper task, so the "Searching…" row can be read before any result
        // arrives.
        ShadowLooper.runMainLooperOneTask();
        ListView artists = search.findViewById(R.id.artists_list_view);
        assertEquals(List.of("Searching…"), Steps.rows(artists, R.id.simple_text_view));
        AppHost.settle(1500);
        assertEquals(List.of("The Paper Lanterns"), Steps.rows(artists, R.id.simple_text_view));

        search.findViewById(R.id.search_albums_button).performClick();
        AppHost.settle(1500);
        assertEquals(List.of("Lights on the River", "Paper Moons"),
                Steps.rows(search.findViewById(R.id.albums_list_view), R.id.album_name));
        search.findViewById(R.id.search_songs_button).performClick();
        AppHost.settle(1500);
        List<String> songs = Steps.rows(search.findViewById(R.id.tracks_list_view), R.id.track_name);
        // "paper" matches seven songs; "Paper Boats" is the second of them, at index 1.
        assertEquals(7, songs.size());
        assertEquals("Paper Boats", songs.get(1));
        search.findViewById(R.id.search_playlists_button).performClick();
        AppHost.settle(1500);
        ListView playlists = search.findViewById(R.id.playlists_list_view);
        assertEquals(List.of("No Results"), Steps.rows(playlists, R.id.simple_text_view));
        // The "No Results" row is disabled, so tapping it has no effect.
        assertFalse(playlists.getAdapter().isEnabled(0));
    }

    /** A long list ends in "Tap to load more", which appends the next page and goes once all are shown. */
    @Test
    public void tapToLoadMoreAppendsTheNextPage() throws Exception {
        Search search = Steps.search("band", R.id.search_artists_button);
        ListView artists = search.findViewById(R.id.artists_list_view);
        // Twenty artists plus the "Tap to load more" row at index 20 make 21 rows.
        assertEquals(21, artists.getAdapter().getCount());
        TextView more = Steps.row(artists, 20).findViewById(R.id.simple_text_view);
        assertEquals("Tap to load more", more.getText().toString());
        more.performClick();
        AppHost.settle(1500);
        List<String> names = Steps.rows(artists, R.id.simple_text_view);
        // After loading, index 20 holds an artist and the list still has 21 text rows, so the
        // load-more row has gone.
        assertEquals(21, names.size());
        assertEquals("Night Band 21", names.get(20));
    }

    /** The adapter that showed "Searching…" in the list that searched() returns. */
    private static ListAdapter searching;

    /** Searches the phrase on the tab, keeping the adapter of the "Searching…" row, and returns the list. */
    private static ListView searched(int tab, int listId, String phrase) throws Exception {
        // Opens the tab with no phrase, so the typing below is what starts the search.
        Search search = Steps.search(null, tab);
        EditText box = search.findViewById(R.id.search_edit_text);
        AppHost.settle(300);
        box.setText(phrase);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.runMainLooperOneTask();
        ListView list = search.findViewById(listId);
        // Taken after a single looper task, while the list still shows "Searching…" and before the
        // results arrive during the settle.
        searching = list.getAdapter();
        AppHost.settle(1500);
        return list;
    }

    /** The "Searching…" row drawn into a recycled album row gets its own layout. */
    @Test
    public void searchingRowDrawnIntoARecycledAlbumRow() throws Exception {
        ListView albums = searched(R.id.search_albums_button, R.id.albums_list_view, "paper");
        // An album row is passed as the recycled view; the result must still show the "Searching…"
        // text view, so the adapter must not reuse an album layout.
        View row = searching.getView(0, albums.getAdapter().getView(0, null, albums), albums);
        assertEquals("Searching…", ((TextView) row.findViewById(R.id.simple_text_view)).getText().toString());
    }

    /** An album row drawn into the recycled "Searching…" row gets its own layout. */
    @Test
    public void albumRowDrawnIntoARecycledSearchingRow() throws Exception {
        ListView albums = searched(R.id.search_albums_button, R.id.albums_list_view, "paper");
        // The reverse case: a "Searching…" row is passed to the album adapter, which must still
        // fill in album_name.
        View row = albums.getAdapter().getView(0, searching.getView(0, null, albums), albums);
        assertEquals("Lights on the River", ((TextView) row.findViewById(R.id.album_name)).getText().toString());
    }

    /** A song or playlist row drawn into the recycled "Searching…" row has a menu button that opens the sheet. */
    @Test
    public void songRowDrawnIntoARecycledSearchingRowHasItsMenu() throws Exception {
        ListView songs = searched(R.id.search_songs_button, R.id.tracks_list_view, "paper");
        assertSheetOpens(songs.getAdapter().getView(0, searching.getView(0, null, songs), songs));
    }

    @Test
    public void playlistRowDrawnIntoARecycledSearchingRowHasItsMenu() throws Exception {
        // Uses "road" because "paper" finds no playlists and would leave only the disabled "No
        // Results" row.
        ListView playlists = searched(R.id.search_playlists_button, R.id.playlists_list_view, "road");
        assertSheetOpens(playlists.getAdapter().getView(0, searching.getView(0, null, playlists), playlists));
    }

    private static void assertSheetOpens(View row) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Steps.singleTap(row.findViewById(R.id.row_menu_button));
        // Comparing with the dialog that was latest before the tap shows that the tap opened a new
        // dialog, not just an earlier one still on record.
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The next page reaches the list on the UI thread, together with the list's notice of it, in rows with a menu. */
    @Test
    public void loadMoreChangesTheListOnlyOnTheUiThread() throws Exception {
        Search search = Steps.search("band", R.id.search_artists_button);
        ListView artists = search.findViewById(R.id.artists_list_view);
        View more = Steps.row(artists, 20);
        more.findViewById(R.id.simple_text_view).performClick();
        // Runs whatever is queued on the main looper and then sleeps in real time while the main
        // looper is not run, giving the next page's background fetch time to finish.
        ShadowLooper.idleMainLooper();
        Thread.sleep(1500);
        // Item 20 is still empty at this point, so the fetched page did not change the adapter
        // from the background thread; the settle below runs the work posted to the main thread.
        assertNull(artists.getAdapter().getItem(20));
        AppHost.settle(1500);
        assertEquals("Night Band 21", ((Artist) artists.getAdapter().getItem(20)).getArtistName());
        // the artist row drawn into the recycled "Tap to load more" row has its menu button
        assertSheetOpens(artists.getAdapter().getView(20, more, artists));
    }

    /** A tap opens the artist, album or playlist page, or plays the song. */
    @Test
    public void tapOpensThePageOrPlaysTheSong() throws Exception {
        Search search = Steps.search("mira", R.id.search_artists_button);
        // Row 0 for "mira" is artist "3"; album row 1 is "16"; song row 2 plays "Sunday Morning
        // Bus"; playlist row 0 for "road" is "900".
        Steps.tapRow(search.findViewById(R.id.artists_list_view), 0);
        assertEquals("3", AppHost.follow(ArtistPage.class, 5000).getIntent().getStringExtra("artistId"));
        search.findViewById(R.id.search_albums_button).performClick();
        AppHost.settle(1500);
        Steps.tapRow(search.findViewById(R.id.albums_list_view), 1);
        assertEquals("16", AppHost.follow(AlbumPage.class, 5000).getIntent().getStringExtra("albumId"));
        search.findViewById(R.id.search_songs_button).performClick();
        AppHost.settle(1500);
        Steps.tapRow(search.findViewById(R.id.tracks_list_view), 2);
        assertEquals("Sunday Morning Bus", Steps.playing());

        search.findViewById(R.id.search_playlists_button).performClick();
        Steps.type(search.findViewById(R.id.search_edit_text), "road");
        Steps.tapRow(search.findViewById(R.id.playlists_list_view), 0);
        assertEquals("900", AppHost.follow(PlaylistPage.class, 5000).getIntent().getStringExtra("playlistId"));
    }

    /** The tab, phrase and results outlive a rotation without a new search. */
    @Test
    public void resultsAreKeptAcrossRotation() throws Exception {
        AppHost.launchSignedIn("demo", "demo123").findViewById(R.id.home_search_button).performClick();
        ShadowLooper.idleMainLooper();
        // The Search activity is rebuilt from the intent the home button started, through an
        // ActivityController, so that the test can recreate it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<Search> controller = Robolectric.buildActivity(Search.class, intent).setup();
        AppHost.settle(300);
        Steps.type(controller.get().findViewById(R.id.search_edit_text), "blue");
        controller.get().findViewById(R.id.search_songs_button).performClick();
        AppHost.settle(1500);

        controller.recreate();
        // After recreate only one task runs, with no settle, so the four songs and the phrase must
        // come back without waiting on a new search.
        ShadowLooper.runMainLooperOneTask();
        assertEquals(List.of("Cobalt Blue", "Blue Hour", "Slow Tram", "Late Set"),
                Steps.rows(controller.get().findViewById(R.id.tracks_list_view), R.id.track_name));
        assertEquals("blue", ((EditText) controller.get().findViewById(R.id.search_edit_text)).getText().toString());
    }

    /** Without a network, typing warns instead of searching. */
    @Test
    public void typingOfflineAsksForAConnection() throws Exception {
        Search search = Steps.search(null, R.id.search_artists_button);
        // A null active network makes the device look offline to the connectivity service.
        shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Steps.type(search.findViewById(R.id.search_edit_text), "paper");
        assertEquals(search.getString(R.string.title_connection_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No artist list exists, so no results view was ever shown.
        assertNull(search.findViewById(R.id.artists_list_view));
    }

    /** The hidden phrases typed in search set their preferences. */
    @Test
    public void hiddenPhrasesSetTheirPreferences() throws Exception {
        Search search = Steps.search(null, R.id.search_artists_button);
        EditText box = search.findViewById(R.id.search_edit_text);
        // Each phrase is typed with "on" and then with "off", so every preference is checked in
        // both directions; "off" must clear what "on" set.
        for (String state : new String[] { "on", "off" }) {
            Steps.type(box, "mog test user " + state);
            Steps.type(box, "vcast test user " + state);
            Steps.type(box, "rest adapter debug " + state);
            boolean on = state.equals("on");
            assertEquals(on, Preferences.isMogTestUser(search));
            assertEquals(on, Preferences.isVcastTestUser(search));
            assertEquals(on, Preferences.isRestAdapterDebugging(search));
            // The debug phrase must also change what RestAdapterProxy reports, not only the stored
            // preference.
            assertEquals(on, RestAdapterProxy.isDebug(search));
        }
    }
}
