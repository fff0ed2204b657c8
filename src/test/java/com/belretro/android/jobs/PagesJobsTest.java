/*
 * Opens album, artist and playlist pages the way a user does: it searches a phrase on a tab, taps
 * the first result and follows the screen that opens. It checks what each page shows and what its
 * buttons do against stub server data. The helpers wait for each screen and then settle 1.5 s so
 * its loads finish before assertions. Later tests download a song to check pages opened from My
 * Downloads, the restoring of a missing track number from its album, and the track sort order,
 * which needs no screen.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.ArtistPage;
import com.belretro.android.activity.GenericResultListActivity;
import com.belretro.android.activity.MyDownloads;
import com.belretro.android.activity.PlaylistPage;
import com.belretro.android.activity.Search;
import com.belretro.android.host.AppHost;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.service.bindings.MogService;
import com.belretro.android.util.OfflineTrackUtils;
import com.belretro.android.util.SortUtils;
import com.belretro.api.model.PaginationResultInfo;
import com.belretro.api.model.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album page, the artist page (its album sort), the playlist page, opened from search as a person does. */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {

    /** Searches for the phrase on the tab and taps the first result; returns the page it opens. */
    private static <T extends Activity> T open(String phrase, int tab, int list, Class<T> page) throws Exception {
        // Steps.search returns the search screen with the given tab chosen; row 0 is the first
        // result.
        Steps.tapRow(Steps.search(phrase, tab).findViewById(list), 0);
        return follow(page);
    }

    private static <T extends Activity> T follow(Class<T> page) {
        // Waits up to 5 s for the screen, then lets 1.5 s of background loading finish before
        // anything is read.
        T opened = AppHost.follow(page, 5000);
        AppHost.settle(1500);
        return opened;
    }

    /** Taps the row of the page and returns the rows with the id of the list it opens. */
    private static List<String> listOf(Activity page, int row, int id) {
        page.findViewById(row).performClick();
        // Returns the text of the given view in each row of the opened list, in displayed order.
        return Steps.rows(follow(GenericResultListActivity.class).findViewById(R.id.result_list_list_view), id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String alert() {
        // Reads the message of the most recently shown alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Title, art, numbered songs, "more by" to the artist, options; Play queues the album and plays it. */
    @Test
    public void albumPageShowsTheAlbumAndPlaysIt() throws Exception {
        AlbumPage album = open("river", R.id.search_albums_button, R.id.albums_list_view, AlbumPage.class);
        assertEquals("Lights on the River", text(album, R.id.nav_bar_title));
        // The art counts as loaded only once it is a bitmap.
        assertTrue(((ImageView) album.findViewById(R.id.album_art_image_view)).getDrawable() instanceof BitmapDrawable);
        album.findViewById(R.id.album_tabs_songs_button).performClick();
        // Song rows carry their number in the form "n. name".
        assertEquals(List.of("1. River Lights", "2. Paper Boats", "3. Lantern Song", "4. Low Water"),
                Steps.rows(album.findViewById(R.id.album_tracks_list_view), R.id.track_name));
        album.findViewById(R.id.album_tabs_more_button).performClick();
        assertEquals("More by The Paper Lanterns", text(album, R.id.more_by_artist_text_view));
        album.findViewById(R.id.more_by_artist_row).performClick();
        // The "more by" row opens the artist page for artist 1.
        assertEquals("1", AppHost.follow(ArtistPage.class, 5000).getIntent().getStringExtra("artistId"));

        // Returns to the album tab so its options and play buttons are used from there.
        album.findViewById(R.id.album_tabs_album_button).performClick();
        album.findViewById(R.id.options_album_button).performClick();
        assertEquals("Download Album", Steps.texts(Steps.sheet()).get(0));
        // Dismissing the sheet keeps it from being taken as the latest dialog later.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        album.findViewById(R.id.play_album_button).performClick();
        assertEquals("River Lights", Steps.playing());
        assertEquals(List.of("River Lights", "Paper Boats", "Lantern Song", "Low Water"), Steps.queue());
        // Play queues all four songs in album order, starts the first and closes the album page.
        assertTrue(album.isFinishing());
    }

    /** A favourite album shown before, opened while the server cannot be reached, shows the error. */
    @Test
    public void albumPageWithoutTheServerShowsTheError() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        // The album is cached while the server is up; with the server stopped, the page still
        // shows the loading error despite the cached copy.
        CachedContentService.addAlbumToCache(RestAdapterProxy.getRestAdapter().getAlbumWithTracks("10"));
        StubServer.stop();
        // Opens the page directly with the album id and the MY_LIBRARY filter type, as a
        // favourites list would.
        home.startActivity(new Intent(home, AlbumPage.class).putExtra("albumId", "10").putExtra("filterType", "MY_LIBRARY"));
        AlbumPage album = follow(AlbumPage.class);
        assertEquals(album.getString(R.string.text_error_loading_album), alert());
    }

    /** The albums (sorted as chosen), songs, playlists and similar artists rows open their lists. */
    @Test
    public void artistPageRowsOpenTheirLists() throws Exception {
        ArtistPage artist = open("lanterns", R.id.search_artists_button, R.id.artists_list_view, ArtistPage.class);
        assertEquals("Play The Paper Lanterns Radio", text(artist, R.id.artist_page_play_artist_radio));
        artist.findViewById(R.id.artist_page_albums_row).performClick();
        GenericResultListActivity albums = follow(GenericResultListActivity.class);
        albums.findViewById(R.id.sort_by_az).performClick();
        // Each sort change reloads the list, so the test settles before reading it; date order
        // reverses the A to Z order here.
        AppHost.settle(1500);
        ListView list = albums.findViewById(R.id.result_list_list_view);
        assertEquals(List.of("Lights on the River", "Paper Moons"), Steps.rows(list, R.id.album_name));
        albums.findViewById(R.id.sort_by_date).performClick();
        AppHost.settle(1500);
        assertEquals(List.of("Paper Moons", "Lights on the River"), Steps.rows(list, R.id.album_name));
        assertTrue(albums.findViewById(R.id.sort_by_date).isSelected());

        // The songs row lists seven songs for this artist.
        assertEquals(7, listOf(artist, R.id.artist_page_songs_row, R.id.track_name).size());
        assertEquals(List.of("Road Trip", "Quiet Evening", "Fresh Finds", "Ann's Mix"),
                listOf(artist, R.id.artist_page_playlists_row, R.id.simple_text_view));
        assertEquals(List.of("Northwind Choir", "Mira Solano"),
                listOf(artist, R.id.artist_page_similar_artists_row, R.id.simple_text_view));
    }

    /** Add to favourites (a server bookmark), share, share to Facebook (sign-in prompt) and radio. */
    @Test
    public void artistPageActionsDoTheirJobs() throws Exception {
        ArtistPage artist = open("lanterns", R.id.search_artists_button, R.id.artists_list_view, ArtistPage.class);
        artist.findViewById(R.id.artist_page_add_favorite).performClick();
        AppHost.settle(1500);
        assertEquals("The Paper Lanterns added to favorites", ShadowToast.getTextOfLatestToast());
        // Reads the artist bookmarks back from the server and checks that the first is artist 1.
        assertEquals("1", RestAdapterProxy.getArtistBookmarks(0, 0, new PaginationResultInfo()).get(0).getArtistId());

        artist.findViewById(R.id.artist_share).performClick();
        // Steps.sharedText joins the intent's action, type and text, with spaces between them.
        assertEquals("android.intent.action.SEND text/plain I'm listening to The Paper Lanterns on MusicService."
                + " @musicservice http://musicservice.example/m/artist/1", Steps.sharedText());
        artist.findViewById(R.id.artist_share_facebook).performClick();
        AppHost.settle(300);
        assertEquals("You need to authenticate with Facebook to post.", alert());
        // Dismissed so the later connection alerts are not confused with this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        artist.findViewById(R.id.artist_page_artist_radio_row).performClick();
        // Waits for playback to start; the title it returns is not needed here.
        Steps.playing();
        AppHost.settle(1500);
        assertTrue(MogService.getInstance().getPlayQueueService().isInRadioMode());
        // Radio mode must be seeded with artist 1.
        assertEquals("1", MogService.getInstance().getPlayQueueService().getArtistIdForRadio());
    }

    /** Offline, radio and similar artists ask for a connection instead of opening. */
    @Test
    public void artistPageOfflineAsksForAConnection() throws Exception {
        ArtistPage artist = open("lanterns", R.id.search_artists_button, R.id.artists_list_view, ArtistPage.class);
        // A null active network makes the connectivity manager report no connection.
        shadowOf((ConnectivityManager) artist.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        artist.findViewById(R.id.artist_page_artist_radio_row).performClick();
        assertEquals(artist.getString(R.string.text_artist_radio_when_connected), alert());
        artist.findViewById(R.id.artist_page_similar_artists_row).performClick();
        assertEquals(artist.getString(R.string.text_similar_artists_when_connected), alert());
        AppHost.settle(300);
        // Neither tap may start another screen.
        assertNull(shadowOf(artist).getNextStartedActivity());
    }

    /** Art, song count, numbered songs, Play all; the menu button's single tap opens the sheet, double tap downloads. */
    @Test
    public void playlistPageShowsThePlaylistPlaysAndDownloadsIt() throws Exception {
        PlaylistPage page = open("road", R.id.search_playlists_button, R.id.playlists_list_view, PlaylistPage.class);
        assertEquals("Road Trip", text(page, R.id.nav_bar_title));
        assertEquals("5 songs", text(page, R.id.playlist_page_num_songs_divider));
        assertNotNull(((ImageView) page.findViewById(R.id.playlist_art_image_view)).getDrawable());
        assertEquals(List.of("1. River Lights", "2. Yellow Door", "3. Corner Lights", "4. Harbour Bells", "5. Blue Hour"),
                Steps.rows(page.findViewById(R.id.playlist_page_songs_list_view), R.id.track_name));

        // A single tap on the row menu button opens the action sheet with eight entries.
        Steps.singleTap(page.findViewById(R.id.row_menu_button));
        assertEquals(List.of("Download", "Play Now", "Play Next", "Add to End of Queue", "Clear Queue and Play",
                "Add to Library", "Share", "Share to Facebook"), Steps.texts(Steps.sheet()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A double tap downloads straight away: playlist 900 is stored and its song 117 is offline
        // or queued.
        Steps.doubleTap(page.findViewById(R.id.row_menu_button));
        AppHost.settle(1500);
        assertNotNull(DBManager.getOfflinePlaylist("900"));
        assertTrue(DBManager.isOfflineOrQueued("117"));
        Steps.doubleTap(page.findViewById(R.id.row_menu_button));
        // A second double tap does not download again; it shows a toast instead.
        assertEquals("Road Trip is already downloaded", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.playlist_page_play_all_songs_row).performClick();
        assertEquals("River Lights", Steps.playing());
        assertEquals(List.of("River Lights", "Yellow Door", "Corner Lights", "Harbour Bells", "Blue Hour"), Steps.queue());
    }

    /** Opened from the downloads, the album and artist pages list only what was downloaded. */
    /** Searches for Paper Boats (song 101, number 2 of its album) and downloads it. */
    private static void downloadPaperBoats() throws Exception {
        // Searches the songs tab and opens the first result's menu to choose Download.
        Search search = Steps.search("paper boats", R.id.search_songs_button);
        Steps.singleTap(Steps.row(search.findViewById(R.id.tracks_list_view), 0).findViewById(R.id.row_menu_button));
        Steps.choose("Download");
        // Polls up to 100 times, 200 ms apart, so the download has about 20 s to finish.
        for (int i = 0; i < 100 && !DBManager.isOfflineAndDownloaded("101"); i++) {
            AppHost.settle(200);
        }
        assertTrue(DBManager.isOfflineAndDownloaded("101"));
    }

    @Test
    public void pagesFromDownloadsShowOnlyDownloadedItems() throws Exception {
        downloadPaperBoats();

        // Steps.home is the home screen kept by the Steps helpers.
        Steps.home.findViewById(R.id.home_downloads_button).performClick();
        MyDownloads downloads = follow(MyDownloads.class);
        downloads.findViewById(R.id.my_downloads_albums).performClick();
        ListView albums = follow(GenericResultListActivity.class).findViewById(R.id.result_list_list_view);
        // Starting at the header count skips list headers, so the tap lands on the first real
        // album.
        Steps.tapRow(albums, albums.getHeaderViewsCount());
        AlbumPage album = follow(AlbumPage.class);
        album.findViewById(R.id.album_tabs_songs_button).performClick();
        // Only the downloaded song appears, still with its album number 2.
        assertEquals(List.of("2. Paper Boats"), Steps.rows(album.findViewById(R.id.album_tracks_list_view), R.id.track_name));

        downloads.findViewById(R.id.my_downloads_artists).performClick();
        ListView artists = follow(GenericResultListActivity.class).findViewById(R.id.result_list_list_view);
        Steps.tapRow(artists, artists.getHeaderViewsCount());
        ArtistPage artist = follow(ArtistPage.class);
        assertEquals(List.of("Paper Boats"), listOf(artist, R.id.artist_page_songs_row, R.id.track_name));
        // The artist's songs and albums are limited to what was downloaded.
        assertEquals(List.of("Lights on the River"), listOf(artist, R.id.artist_page_albums_row, R.id.album_name));
    }

    /** A download stored without its number (as older versions did) gets it from the album online. */
    @Test
    public void aDownloadWithoutItsNumberGetsItFromTheAlbum() throws Exception {
        downloadPaperBoats();
        // Clears the stored number of track 101 in the offline_tracks table.
        String forget = "update offline_tracks set item_number = null where track_id = ?";
        DBManager.getDB(Steps.home).execSQL(forget, new Object[] {"101"});
        Steps.home.findViewById(R.id.home_downloads_button).performClick();
        follow(MyDownloads.class).findViewById(R.id.my_downloads_albums).performClick();
        ListView albums = follow(GenericResultListActivity.class).findViewById(R.id.result_list_list_view);
        Steps.tapRow(albums, albums.getHeaderViewsCount());
        follow(AlbumPage.class);
        // Opening the album page fills the number back in as 2.
        Jobs.waitFor("the album page's number", 10000, () -> DBManager.getOfflineTrack("101").getTrack().getTrackNumber() == 2);

        DBManager.getDB(Steps.home).execSQL(forget, new Object[] {"101"});
        // The number is cleared again, and the utility is called directly to fill it without the
        // page.
        OfflineTrackUtils.populateOfflineTrackNumberIfMissing(Steps.home, DBManager.getOfflineTrack("101"));
        Jobs.waitFor("the song's number", 10000, () -> DBManager.getOfflineTrack("101").getTrack().getTrackNumber() == 2);
    }

    /** The album page's order: by disc, then number; songs without a disc come first, without a number last. */
    @Test
    public void songsSortByDiscThenNumber() {
        List<Track> songs = new ArrayList<>();
        // Each pair is disc then number, either of which may be null.
        for (Integer[] discAndNumber : new Integer[][] {{2, 1}, {null, 3}, {1, 2}, {1, null}, {1, 1}, {null, null}, {2, null}}) {
            // The id is the pair joined with a dot, so a null shows as "null" and the order can be
            // read from the ids.
            songs.add(new Track(discAndNumber[0] + "." + discAndNumber[1], null, null, null, null, null, null, null, 200,
                    discAndNumber[0], discAndNumber[1], null));
        }
        SortUtils.sortTracksByItemAndDiscNumber(songs);
        List<String> order = new ArrayList<>();
        songs.forEach(song -> order.add(song.getTrackId()));
        // Null discs come first, and within a disc numbered songs come before un-numbered ones:
        // null.3, null.null, then disc 1 as 1, 2, null, then disc 2 as 1, null.
        assertEquals(List.of("null.3", "null.null", "1.1", "1.2", "1.null", "2.1", "2.null"), order);
    }
}
