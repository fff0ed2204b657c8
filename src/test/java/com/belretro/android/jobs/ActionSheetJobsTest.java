package com.belretro.android.jobs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.Search;
import com.belretro.android.host.AppHost;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.api.model.PaginationResultInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The item action sheet: adding to the queue, sharing, posting to Facebook; from search result rows. */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetJobsTest {
    /**
     * Action, MIME type and opening words of the shared text; each share check appends the item's
     * own phrase and link.
     */
    private static final String SHARE = "android.intent.action.SEND text/plain I'm listening to ";
    /**
     * Set by results on every call, so it always holds the latest search opened in the current
     * test.
     */
    private Search search;

    /**
     * tab is the id of the result-kind button, and list is the id of that kind's ListView, which
     * is returned.
     */
    private ListView results(String phrase, int tab, int list) throws Exception {
        search = Steps.search(phrase, tab);
        return search.findViewById(list);
    }

    /** Opens the row's action sheet with a single tap on its menu button; returns the entries. */
    private static List<String> sheet(ListView list, int position) {
        Steps.singleTap(Steps.row(list, position).findViewById(R.id.row_menu_button));
        // The 500 ms of idling lets the sheet's dialog show before its entries are read.
        AppHost.settle(500);
        return Steps.texts(Steps.sheet());
    }

    private static void choose(ListView list, int position, String entry) {
        // The entries are discarded; the entry is picked by its text, so its place in the sheet
        // does not matter.
        sheet(list, position);
        Steps.choose(entry);
    }

    /**
     * Only the latest toast is returned, so a step that shows none would still yield the previous
     * text.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads the message of the most recent AlertDialog, whether that is the sheet or an alert
     * raised from it.
     */
    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** For a song: play now, queue at end, queue next, clear queue and play. */
    @Test
    public void songEntriesFillTheQueue() throws Exception {
        ListView songs = results("lights", R.id.search_songs_button, R.id.tracks_list_view);
        // Worked queue: Play Now on River Lights starts it, Paper Boats goes to the end, and
        // Lantern Song is put right after the current song, giving the order checked below.
        choose(songs, 0, "Play Now");
        assertEquals("River Lights", Steps.playing());
        choose(songs, 1, "Add to End of Queue");
        assertEquals("Added Paper Boats to the end of the queue", toast());
        choose(songs, 2, "Play Next");
        assertEquals("Lantern Song plays next", toast());
        assertEquals(List.of("River Lights", "Lantern Song", "Paper Boats"), Steps.queue());
        // Row 4, Corner Lights, replaces all three queued songs.
        choose(songs, 4, "Clear Queue and Play");
        assertEquals("Corner Lights", Steps.playing());
        assertEquals(List.of("Corner Lights"), Steps.queue());
    }

    /** For a song: download, add to library, go to album, share. */
    @Test
    public void songEntriesDownloadFavouriteOpenAndShare() throws Exception {
        ListView songs = results("corner", R.id.search_songs_button, R.id.tracks_list_view);
        choose(songs, 0, "Download");
        assertEquals("Downloading Corner Lights", toast());
        // 114 is Corner Lights' track id, the same id as in its share link below.
        assertTrue(DBManager.isOfflineOrQueued("114"));
        // Once the song is queued for download, the sheet's first entry is the removal. The sheet
        // is dismissed so the next choose opens a fresh one.
        assertEquals("Remove from Downloads", sheet(songs, 0).get(0));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        choose(songs, 0, "Add to Library");
        assertEquals("Corner Lights added to favorites", toast());
        // The new bookmark is the first one read back.
        assertEquals("114", RestAdapterProxy.getTrackBookmarks(0, 0, new PaginationResultInfo()).get(0).getTrackId());
        choose(songs, 0, "Share");
        assertEquals(SHARE + "Corner Lights by Cobalt Avenue on Tunebox. @tuneboxapp http://tunebox.example/m/track/114",
                Steps.sharedText());
        choose(songs, 0, "Go to Album");
        // Going to the album opens AlbumPage with the song's album id, 14.
        assertEquals("14", AppHost.follow(AlbumPage.class, 5000).getIntent().getStringExtra("albumId"));
    }

    /** For an album: its songs are fetched for the queue; download, library and share. */
    @Test
    public void albumEntriesActOnAllItsSongs() throws Exception {
        ListView albums = results("harbour", R.id.search_albums_button, R.id.albums_list_view);
        choose(albums, 0, "Clear Queue and Play");
        assertEquals("Harbour Bells", Steps.playing());
        // Clearing and playing replaces the queue with the album's three songs, fetched from the
        // server.
        assertEquals(List.of("Harbour Bells", "North Light", "Salt Wind"), Steps.queue());
        choose(albums, 0, "Add to End of Queue");
        assertEquals("Added Cold Harbour to the end of the queue", toast());
        // Adding the same album again at the end gives 3 + 3 = 6.
        assertEquals(6, Steps.queue().size());

        choose(albums, 0, "Download Album");
        assertEquals("Downloading Cold Harbour", toast());
        // The songs' downloads are queued by worker threads, so the test waits 1 s before checking
        // two of the album's track ids.
        AppHost.settle(1000);
        assertTrue(DBManager.isOfflineOrQueued("107") && DBManager.isOfflineOrQueued("109"));
        choose(albums, 0, "Add to Library");
        assertEquals("Cold Harbour added to favorites", toast());
        // 12 is Cold Harbour's album id, as in its share link.
        assertEquals("12", RestAdapterProxy.getAlbumBookmarks(0, 0, new PaginationResultInfo()).get(0).getAlbumId());
        choose(albums, 0, "Share");
        assertEquals(SHARE + "Cold Harbour by Northwind Choir on Tunebox. @tuneboxapp http://tunebox.example/m/album/12",
                Steps.sharedText());
    }

    /** Offline, an album whose songs could not be fetched is not queued, and its sheet stays open. */
    @Test
    public void albumEntriesOfflineAskForAConnection() throws Exception {
        ListView albums = results("harbour", R.id.search_albums_button, R.id.albums_list_view);
        // With no active network, the phone is offline, though the results were already loaded
        // online.
        shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sheet(albums, 0);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        Steps.choose("Play Now");
        assertEquals(search.getString(R.string.text_cant_fetch_tracks), alert());
        // A failed fetch leaves the sheet open instead of closing it.
        assertTrue(sheet.isShowing());
        assertTrue(Steps.queue().isEmpty());
        // The sheet is reopened because the alert was shown over the first one.
        sheet(albums, 0);
        Steps.choose("Clear Queue and Play");
        assertEquals(search.getString(R.string.text_stream_album_when_connected), alert());
        assertTrue(Steps.queue().isEmpty());
    }

    /** An album with one song downloaded, opened from search, still queues all its songs. */
    @Test
    public void albumWithADownloadedSongQueuesAllItsSongs() throws Exception {
        ListView songs = results("harbour", R.id.search_songs_button, R.id.tracks_list_view);
        // The row is found by its name instead of by position, since the song must be Harbour
        // Bells, track 107.
        choose(songs, Steps.rows(songs, R.id.track_name).indexOf("Harbour Bells"), "Download");
        DownloadJobsTest.waitDownloaded("107");
        // Switching to the albums tab and typing "cold" finds Cold Harbour, the album that holds
        // the downloaded song.
        search.findViewById(R.id.search_albums_button).performClick();
        Steps.type(search.findViewById(R.id.search_edit_text), "cold");
        choose(search.findViewById(R.id.albums_list_view), 0, "Clear Queue and Play");
        // All three songs are queued, not only the downloaded one.
        assertEquals(List.of("Harbour Bells", "North Light", "Salt Wind"), Steps.queue());
    }

    /** A playlist whose songs could not be fetched keeps the queue on "Clear Queue and Play". */
    @Test
    public void playlistNotYetFetchedKeepsTheQueue() throws Exception {
        ListView songs = results("lights", R.id.search_songs_button, R.id.tracks_list_view);
        // One song is queued first, so there is a queue for the failed playlist to leave alone.
        choose(songs, 1, "Add to End of Queue");
        List<String> queued = Steps.queue();
        assertEquals(1, queued.size());
        search.findViewById(R.id.search_playlists_button).performClick();
        Steps.type(search.findViewById(R.id.search_edit_text), "quiet");
        // The server's plain http side stops answering, so the playlist's songs cannot be fetched.
        // The finally block restores it even when an assertion fails.
        Jobs.mediaHost(false);
        try {
            choose(search.findViewById(R.id.playlists_list_view), 0, "Clear Queue and Play");
            assertEquals(queued, Steps.queue());
            assertEquals(search.getString(R.string.toast_fetching_tracks), toast());
        } finally {
            Jobs.mediaHost(true);
        }
    }

    /** For a playlist: its songs are fetched for the queue; download, library and share. */
    @Test
    public void playlistEntriesActOnAllItsSongs() throws Exception {
        ListView playlists = results("quiet", R.id.search_playlists_button, R.id.playlists_list_view);
        choose(playlists, 0, "Play Now");
        assertEquals("Slow Tram", Steps.playing());
        // Play Now queues the playlist's four songs.
        assertEquals(List.of("Slow Tram", "North Light", "Lantern Song", "Open Window"), Steps.queue());
        choose(playlists, 0, "Play Next");
        assertEquals("Quiet Evening plays next", toast());
        // Play Next adds the four again: 4 + 4 = 8.
        assertEquals(8, Steps.queue().size());

        choose(playlists, 0, "Download");
        AppHost.settle(1000);
        // 901 is Quiet Evening's playlist id, as in its share link.
        assertNotNull(DBManager.getOfflinePlaylist("901"));
        choose(playlists, 0, "Add to Library");
        assertEquals("Quiet Evening added to favorites", toast());
        assertEquals("901", RestAdapterProxy.getPlaylistBookmarks(0, 0, new PaginationResultInfo()).get(0).getPlaylistId());
        choose(playlists, 0, "Share");
        assertEquals(SHARE + "Quiet Evening, a playlist on Tunebox. @tuneboxapp http://tunebox.example/m/playlist/901",
                Steps.sharedText());
    }

    /** For an artist: add to library and share. */
    @Test
    public void artistEntriesFavouriteAndShare() throws Exception {
        ListView artists = results("varga", R.id.search_artists_button, R.id.artists_list_view);
        // An artist's sheet has exactly these three entries, with no queue or download entries.
        assertEquals(List.of("Add to Library", "Share", "Share to Facebook"), sheet(artists, 0));
        Steps.choose("Add to Library");
        assertEquals("Elsa Varga Trio added to favorites", toast());
        assertEquals("5", RestAdapterProxy.getArtistBookmarks(0, 0, new PaginationResultInfo()).get(0).getArtistId());
        choose(artists, 0, "Share");
        assertEquals(SHARE + "Elsa Varga Trio on Tunebox. @tuneboxapp http://tunebox.example/m/artist/5", Steps.sharedText());
    }

    /**
     * Without a Facebook session the sheet offers to sign in; signed in, the post is confirmed, made and
     * reported; a post the service refuses (the session ran out meanwhile) brings back the re-sign-in prompt.
     */
    @Test
    public void facebookPostAfterSignInAndItsError() throws Exception {
        ListView songs = results("corner", R.id.search_songs_button, R.id.tracks_list_view);
        choose(songs, 0, "Share to Facebook");
        assertEquals("You need to authenticate with Facebook to post.", alert());
        // The positive button starts the Facebook sign-in, which ends back on the home page with a
        // valid session.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.follow(HomePage.class, 10000);
        assertTrue(search.getFacebook().isSessionValid());

        choose(songs, 0, "Share to Facebook");
        // When signed in, the confirmation alert names the song and its artist.
        assertEquals("Corner Lights - Cobalt Avenue", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1000);
        assertEquals("Posted to Facebook successfully", toast());

        choose(songs, 0, "Share to Facebook");
        // The session's expiry is moved into the past between opening the confirmation and
        // pressing post, so the service refuses the post.
        search.getFacebook().setAccessExpires(System.currentTimeMillis() - 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1000);
        assertEquals("A problem occured posting to Facebook. Try reauthenticating MOG with Facebook?", alert());
    }
}
