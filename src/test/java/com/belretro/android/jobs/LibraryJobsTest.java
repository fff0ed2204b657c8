/*
 * Robolectric tests of the favourites library, run against StubServer as the "demo" user. Each
 * test puts favourites on the server, either directly with Jobs.bookmark or by tapping "add" or
 * "remove" in a screen's menu, and waits for the matching toast. It then opens My Library from the
 * home screen and compares the names in one of its lists with the expected ones. The helpers
 * library and list handle the navigation and the reading of rows. Screens outside the library are
 * reached through DownloadJobsTest.charts and PlaySteps.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.widget.ListView;

import com.belretro.android.R;
import com.belretro.android.activity.ArtistPage;
import com.belretro.android.activity.BrowseCharts;
import com.belretro.android.activity.GenericResultListActivity;
import com.belretro.android.activity.MyLibrary;
import com.belretro.android.activity.MyLibrarySongs;
import com.belretro.android.activity.NowPlaying;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.host.AppHost;
import com.belretro.android.lists.SearchResultsListAdapter;
import com.belretro.android.service.CachedContentService;
import com.belretro.api.model.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/** The favourites library that the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * JUnit runs this after every test in the class, failed ones included, so no test leaves its
     * server running for the next.
     */
    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Taps the home screen's library button and returns the MyLibrary screen that AppHost.follow
     * reports for that tap, with 10000 as its limit.
     */
    private static MyLibrary library(Activity home) {
        home.findViewById(R.id.home_my_library_button).performClick();
        return AppHost.follow(MyLibrary.class, 10000);
    }

    /**
     * Taps one of the library's rows and returns the names in the list that opens. The same
     * MyLibrary instance can be passed again to read another row.
     */
    private static List<String> list(MyLibrary library, int row) {
        library.findViewById(row).performClick();
        // Only the songs row opens MyLibrarySongs, which has its own list view. Every other row,
        // for example my_library_albums, falls through to GenericResultListActivity and its result
        // list.
        if (row == R.id.my_library_songs) {
            return Jobs.names(Jobs.adapter(AppHost.follow(MyLibrarySongs.class, 10000), R.id.my_library_songs_list_view));
        }
        return Jobs.names(Jobs.adapter(AppHost.follow(GenericResultListActivity.class, 10000), R.id.result_list_list_view));
    }

    /**
     * Polls for up to 5000 until the latest toast's text equals the given text exactly. The text
     * also serves as the wait's label.
     */
    private static void waitForToast(String text) {
        Jobs.waitFor(text, 5000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The four library lists show what the server keeps as the user's favourites. */
    @Test
    public void myLibraryListsTheServersBookmarks() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        Jobs.bookmark(home, "tracks", "117");
        Jobs.bookmark(home, "albums", "13");
        Jobs.bookmark(home, "artists", "4");
        Jobs.bookmark(home, "playlists", "900");
        MyLibrary library = library(home);
        // The expected names are in alphabetical order. The songs and artists lists hold more
        // names than the single track and artist bookmarked above.
        assertEquals(List.of("Blue Hour", "Colour Me In", "Paint the Town", "Sunday Morning Bus", "Yellow Door"),
                list(library, R.id.my_library_songs));
        assertEquals(List.of("Sunday Colours"), list(library, R.id.my_library_albums));
        assertEquals(List.of("Cobalt Avenue", "Elsa Varga Trio", "Mira Solano"), list(library, R.id.my_library_artists));
        assertEquals(List.of("Road Trip"), list(library, R.id.my_library_playlists));
    }

    /** A library list is kept for fifteen minutes, then fetched again with what other devices added. */
    @Test
    public void myLibraryIsFetchedAgainAfterFifteenMinutes() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        Jobs.bookmark(home, "albums", "10");
        MyLibrary library = library(home);
        assertEquals(List.of("Lights on the River"), list(library, R.id.my_library_albums));
        // Album 13 is added on the server after the albums list was first read.
        Jobs.bookmark(home, "albums", "13");
        // The albums list still shows only the first album, because it is served from the cache.
        assertEquals(List.of("Lights on the River"), list(library, R.id.my_library_albums));
        // The static map from URL to put time is read through reflection, since the test cannot
        // reach it otherwise.
        Map<String, Long> stored = ReflectionHelpers.getStaticField(CachedContentService.class, "userCachePutTimestamps");
        // Every stored time moves back by 15 × 60 × 1000 + 1 = 900,001 ms, one millisecond past
        // fifteen minutes. The next read therefore fetches the list again and sees album 13.
        stored.replaceAll((url, time) -> time - 15 * 60 * 1000 - 1); // the clock moves on
        assertEquals(List.of("Lights on the River", "Sunday Colours"), list(library, R.id.my_library_albums));
    }

    /** "shuffle all" puts every favourite song in the play queue, opens it and plays. */
    @Test
    public void favouriteSongsShuffleAll() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        Jobs.bookmark(home, "albums", "10");
        library(home).findViewById(R.id.my_library_songs).performClick();
        MyLibrarySongs songs = AppHost.follow(MyLibrarySongs.class, 10000);
        Jobs.adapter(songs, R.id.my_library_songs_list_view);
        songs.findViewById(R.id.my_library_songs_shuffle_all_tracks).performClick();
        // The queue's track ids are copied in play order before sorting, so the check below can
        // compare the first entry with the playing track.
        List<String> queued = new ArrayList<>();
        for (Track t : AppHost.follow(PlayQueue.class, 10000).getPlayQueueService().getTracks()) {
            queued.add(t.getTrackId());
        }
        Jobs.waitFor("a favourite playing", 20000, () -> PlaySteps.player().getIsPlaying());
        // Shuffle starts with the first track in the queue.
        assertEquals(queued.get(0), PlaySteps.player().getCurrentlyPlayingTrack().getTrackId());
        // Natural string order. All ids have three digits, so it matches numeric order.
        queued.sort(null);
        // With only album 10 bookmarked, its four songs, ids 100 to 103, are the favourites that
        // get queued.
        assertEquals(List.of("100", "101", "102", "103"), queued);
    }

    /** "Add to Library" in a song's menu: the server bookmarks it, a toast says so, the library lists it. */
    @Test
    public void addSongToFavouritesFromItsMenu() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        BrowseCharts charts = DownloadJobsTest.charts(home);
        // Opens the menu of row 0 in the tracks chart. The toast below names that row's song.
        Jobs.tapMenu(charts.findViewById(R.id.tracks_list_view), 0, 1);
        Jobs.choose(charts.getString(R.string.action_add_to_library));
        waitForToast("Yellow Door added to favorites");
        // Nothing else was bookmarked in this test, so the songs list holds only the song just
        // added.
        assertEquals(List.of("Yellow Door"), list(library(home), R.id.my_library_songs));
    }

    /** An album's menu and the artist page's "add favourite" row add to the same library. */
    @Test
    public void addAlbumAndArtistToFavourites() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        BrowseCharts charts = DownloadJobsTest.charts(home);
        charts.findViewById(R.id.charts_albums_button).performClick();
        // Row 3 of the albums chart, whose toast names "Second Spring".
        Jobs.tapMenu(charts.findViewById(R.id.albums_list_view), 3, 1);
        Jobs.choose(charts.getString(R.string.action_add_to_library));
        waitForToast("Second Spring added to favorites");
        charts.findViewById(R.id.charts_artists_button).performClick();
        Jobs.click(charts.findViewById(R.id.artists_list_view), 4);
        ArtistPage artist = AppHost.follow(ArtistPage.class, 10000);
        // Waits for the artist page to finish loading before its "add favourite" row is tapped.
        AppHost.settle(1000);
        artist.findViewById(R.id.artist_page_add_favorite).performClick();
        waitForToast("Elsa Varga Trio added to favorites");
        MyLibrary library = library(home);
        assertEquals(List.of("Second Spring"), list(library, R.id.my_library_albums));
        assertEquals(List.of("Elsa Varga Trio", "Mira Solano"), list(library, R.id.my_library_artists));
    }

    /** Adding to the library from the play queue's row menu and from Now Playing's menu. */
    @Test
    public void addToFavouritesFromTheQueueAndNowPlaying() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        BrowseCharts charts = DownloadJobsTest.charts(home);
        // Queues the first two chart songs, rows 0 and 1, at the end of the play queue.
        for (int row = 0; row < 2; row++) {
            Jobs.tapMenu(charts.findViewById(R.id.tracks_list_view), row, 1);
            Jobs.choose(charts.getString(R.string.action_queue_at_end));
        }
        Jobs.touch(charts.findViewById(R.id.titlebar_playqueue_button), 1);
        PlayQueue queue = AppHost.follow(PlayQueue.class, 10000);
        AppHost.settle(500);
        // The second queue row is the song whose toast follows.
        Jobs.tapMenu(queue.findViewById(R.id.playqueue_list_view), 1, 1);
        Jobs.choose(queue.getString(R.string.action_add_to_library));
        waitForToast("River Lights added to favorites");
        // From the play queue, the same titlebar button leads on to Now Playing.
        Jobs.touch(queue.findViewById(R.id.titlebar_playqueue_button), 1);
        NowPlaying playing = AppHost.follow(NowPlaying.class, 10000);
        AppHost.settle(500);
        playing.findViewById(R.id.menu_button).performClick();
        // String resources are shared across activities, so the queue's getString gives the same
        // label shown in Now Playing's menu.
        Jobs.choose(queue.getString(R.string.action_add_to_library));
        waitForToast("Yellow Door added to favorites");
        // Both songs were added in this test, and the list shows them in alphabetical order.
        assertEquals(List.of("River Lights", "Yellow Door"), list(library(home), R.id.my_library_songs));
    }

    /** "Remove from Library" in the favourites list: the row goes, and the server forgets it. */
    @Test
    public void removeSongFromFavourites() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        Jobs.bookmark(home, "tracks", "117");
        Jobs.bookmark(home, "tracks", "100");
        MyLibrary library = library(home);
        library.findViewById(R.id.my_library_songs).performClick();
        MyLibrarySongs songs = AppHost.follow(MyLibrarySongs.class, 10000);
        // The adapter is kept so its rows can be read again after the removal without reopening
        // the screen.
        SearchResultsListAdapter list = Jobs.adapter(songs, R.id.my_library_songs_list_view);
        // Row 0 is "Blue Hour", the first of the two favourites in alphabetical order.
        Jobs.tapMenu(songs.findViewById(R.id.my_library_songs_list_view), 0, 1);
        Jobs.choose(songs.getString(R.string.action_remove_from_library));
        waitForToast("Blue Hour removed from favorites");
        // The open list drops the row at once.
        assertEquals(List.of("River Lights"), Jobs.names(list));
        // Reopening the list through My Library shows what the server now keeps.
        assertEquals(List.of("River Lights"), list(library, R.id.my_library_songs));
    }
}
