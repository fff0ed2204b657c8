/*
 * Robolectric job tests for the charts screen, the artist radio picks and an artist's album list.
 * Each test signs in, clicks through the app, and then checks list rows, started activities,
 * toasts, dialogs and rows in the app's database. The helpers charts(), radioPicks() and
 * artistAlbums() each navigate to a screen and wait with AppHost.follow and AppHost.settle before
 * returning it, so every test starts from a loaded screen. column() reads the first column of any
 * SQL query as strings, which lets tests check what was stored rather than what a screen shows.
 * Two tests change shared process state, the media host's reachability and the stubserver.dir
 * system property, and undo it in a finally block.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belretro.android.R;
import com.belretro.android.activity.ArtistPage;
import com.belretro.android.activity.BrowseCharts;
import com.belretro.android.activity.BrowseMogArtistRadio;
import com.belretro.android.activity.GenericResultListActivity;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.host.AppHost;
import com.belretro.android.service.DBManager;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Album;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Charts and the Top 50, artist-radio picks, sorting an artist's albums. */
@RunWith(RobolectricTestRunner.class)
public class ChartsJobsTest {

    /**
     * Signs in as the demo user, opens the charts from the home page's button, and waits for
     * BrowseCharts with a limit of 10000. It then settles for 1000 so the chart lists have filled
     * before callers read them.
     */
    private static BrowseCharts charts() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        home.findViewById(R.id.home_charts_button).performClick();
        BrowseCharts charts = AppHost.follow(BrowseCharts.class, 10000);
        AppHost.settle(1000);
        return charts;
    }

    /**
     * Runs a raw SQL query on the app's database and collects column 0 of each row as a string, in
     * cursor order. An empty result gives an empty list, and try-with-resources closes the cursor
     * even if reading throws.
     */
    static List<String> column(Activity a, String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = DBManager.getDB(a).rawQuery(sql, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void chartsShowSongsAlbumsAndArtistsTabs() throws Exception {
        BrowseCharts charts = charts();
        List<String> songs = ListSteps.rows(charts.findViewById(R.id.tracks_list_view));
        // The songs chart has 8 rows, and each row compares as text of the form "rank. title |
        // album | artist".
        assertEquals(8, songs.size());
        assertEquals("1. Yellow Door | Sunday Colours | Mira Solano", songs.get(0));
        assertEquals("8. Colour Me In | Sunday Colours | Mira Solano", songs.get(7));

        charts.findViewById(R.id.charts_albums_button).performClick();
        // indexOfChild returns -1 only when the songs tab's view is no longer a child of the tabs
        // frame. So switching to albums detaches the songs tab rather than just hiding it.
        assertEquals(-1, ((android.view.ViewGroup) charts.findViewById(R.id.charts_tabs_frame))
                .indexOfChild(charts.findViewById(R.id.tracks_relative_tab)));
        List<String> albums = ListSteps.rows(charts.findViewById(R.id.albums_list_view));
        // Only the part before the first " | " of each row is compared, so the albums' other
        // fields do not affect this check.
        assertEquals(Arrays.asList("1. Sunday Colours", "2. Lights on the River"),
                Arrays.asList(albums.get(0).split(" \\| ")[0], albums.get(1).split(" \\| ")[0]));

        charts.findViewById(R.id.charts_artists_button).performClick();
        ListView artists = charts.findViewById(R.id.artists_list_view);
        assertEquals(Arrays.asList("1. Mira Solano", "2. The Paper Lanterns", "3. Cobalt Avenue", "4. Northwind Choir",
                "5. Elsa Varga Trio"), ListSteps.rows(artists));
        // Tapping row 1, the second artist, must start an ArtistPage whose artistId extra is "1".
        ListSteps.tapRow(artists, 1);
        assertEquals("1", AppHost.follow(ArtistPage.class, 10000).getIntent().getStringExtra("artistId"));
    }

    @Test
    public void playAllSongsQueuesTheChart() throws Exception {
        BrowseCharts charts = charts();
        charts.findViewById(R.id.playlist_page_play_all_songs_row).performClick();
        AppHost.follow(PlayQueue.class, 10000);
        // The queue is read from the play_queue_tracks table in queue_order, so this checks what
        // was stored, not what the PlayQueue screen draws.
        List<String> queued = column(charts, "select title from play_queue_tracks order by queue_order");
        assertEquals(8, queued.size());
        assertEquals("Yellow Door", queued.get(0));
    }

    @Test
    public void top50SingleTapShowsActionSheet() throws Exception {
        BrowseCharts charts = charts();
        // A single tap only opens the action sheet, with Download as its first item. The empty
        // offline_tracks check confirms that nothing is downloaded until an item is picked.
        ListSteps.tap(charts.findViewById(R.id.top_50_menu_button));
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sheet.isShowing());
        List<String> items = ListSteps.rows(AppHost.find(sheet.getWindow().getDecorView(), ListView.class));
        assertEquals(charts.getString(R.string.action_download), items.get(0));
        assertTrue(items.contains(charts.getString(R.string.action_play_now)));
        assertTrue(column(charts, "select track_id from offline_tracks").isEmpty());
    }

    @Test
    public void top50DoubleTapDownloadsItOnce() throws Exception {
        BrowseCharts charts = charts();
        // A double tap skips the sheet and downloads the whole chart as one playlist. The settle
        // gives the download time to be recorded.
        ListSteps.doubleTap(charts.findViewById(R.id.top_50_menu_button));
        AppHost.settle(1500);
        // no action sheet: the only dialog is the list's loading one
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
        assertEquals(String.format(charts.getString(R.string.toast_downloading), "Charts Top 50"),
                ShadowToast.getTextOfLatestToast());
        List<String> playlists = column(charts, "select playlist_id || ' ' || name from offline_playlists");
        assertEquals(1, playlists.size());
        // The playlist is stored with id -1 and a name starting "Charts Top 50: " followed by more
        // text. The message argument prints the actual value if the match fails.
        assertTrue(playlists.get(0), playlists.get(0).matches("-1 Charts Top 50: .+"));
        // The 8 offline tracks are stored in chart order. For example, 110 comes first because it
        // is Yellow Door, row 1 of the songs chart.
        assertEquals(Arrays.asList("110", "100", "114", "120", "107", "117", "104", "111"),
                column(charts, "select track_id from offline_tracks order by id"));
        assertEquals(8, column(charts, "select track_id from offline_playlist_tracks where playlist_id = '-1'").size());

        // A second double tap must not add a second playlist. It only gives the "already
        // downloaded" toast, and offline_playlists keeps 1 row.
        ListSteps.doubleTap(charts.findViewById(R.id.top_50_menu_button));
        AppHost.settle(500);
        assertEquals(String.format(charts.getString(R.string.toast_already_downloaded), "Charts Top 50"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, column(charts, "select name from offline_playlists").size());
    }

    /** Before the songs chart has loaded (here: the server cannot be reached), Top 50 taps do nothing. */
    @Test
    public void top50WaitsForTheSongsChart() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        // Media is made unreachable only after sign-in, so only the charts' loading fails. The
        // finally block turns it back on because the setting outlives this test.
        Jobs.mediaHost(false);
        try {
            home.findViewById(R.id.home_charts_button).performClick();
            BrowseCharts charts = AppHost.follow(BrowseCharts.class, 10000);
            AppHost.settle(1000);
            ListSteps.tap(charts.findViewById(R.id.top_50_menu_button));
            ListSteps.doubleTap(charts.findViewById(R.id.top_50_menu_button));
            AppHost.settle(500);
            // Neither tap may close the screen or store a playlist while the songs chart has not
            // loaded.
            assertFalse(charts.isFinishing());
            assertTrue(column(charts, "select name from offline_playlists").isEmpty());
        } finally {
            Jobs.mediaHost(true);
        }
    }

    /** An empty songs chart leaves the songs tab empty, and the albums tab still fills. */
    @Test
    public void anEmptySongsChartStillShowsTheOtherTabs() throws Exception {
        File dir = Files.createTempDirectory("nosongs").toFile();
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        // Replaces charts.tracks with an empty array and keeps the rest of the data, including the
        // album chart.
        data.getAsJsonObject("charts").add("tracks", new JsonArray());
        Files.write(new File(dir, "data.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // localhost.p12 is copied next to the edited data.json, so the new directory holds both
        // files from stubs/server; the originals are left untouched.
        Files.copy(new File("stubs/server/localhost.p12").toPath(), new File(dir, "localhost.p12").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The server is stopped before stubserver.dir points at the edited copy. It is stopped
        // again, and the property cleared, in finally, so the edited data is used only inside this
        // test.
        StubServer.stop();
        System.setProperty("stubserver.dir", dir.getPath());
        try {
            BrowseCharts charts = charts();
            // The empty chart yields an adapter with 0 items, while the albums tab still gets all
            // 7 of its rows.
            assertEquals(0, ((ListView) charts.findViewById(R.id.tracks_list_view)).getAdapter().getCount());
            charts.findViewById(R.id.charts_albums_button).performClick();
            assertEquals(7, ListSteps.rows(charts.findViewById(R.id.albums_list_view)).size());
        } finally {
            StubServer.stop();
            System.clearProperty("stubserver.dir");
        }
    }

    /**
     * Opens the artist radio picks from the browse screen returned by BrowseJobsTest.browse, then
     * waits for the list to load.
     */
    private static BrowseMogArtistRadio radioPicks() throws Exception {
        BrowseJobsTest.browse("demo", "demo123").findViewById(R.id.browse_mog_artist_radio_row).performClick();
        BrowseMogArtistRadio radio = AppHost.follow(BrowseMogArtistRadio.class, 10000);
        AppHost.settle(1000);
        return radio;
    }

    @Test
    public void artistRadioPicksByCategoryOpenArtist() throws Exception {
        ListView list = radioPicks().findViewById(R.id.mog_artist_radio_list_view);
        // Category headings (Rock, Pop, Hip-Hop, Jazz) are rows of the same list, each followed by
        // its artists. Row indexes therefore count the headings too.
        assertEquals(Arrays.asList("Rock", "The Paper Lanterns", "Northwind Choir", "Pop", "Mira Solano", "Hip-Hop",
                "Cobalt Avenue", "Jazz", "Elsa Varga Trio"), ListSteps.rows(list));
        // Row 3 is the "Pop" heading, and the adapter reports it as disabled, so headings cannot
        // be tapped.
        assertFalse(list.getAdapter().isEnabled(3));
        // Row 4 is the first artist under Pop, and its ArtistPage gets artistId "3".
        ListSteps.tapRow(list, 4);
        assertEquals("3", AppHost.follow(ArtistPage.class, 10000).getIntent().getStringExtra("artistId"));
    }

    @Test
    public void artistRadioPickOfflineShowsAlert() throws Exception {
        BrowseMogArtistRadio radio = radioPicks();
        // With the app offline, tapping an artist starts no activity, so started() returns null.
        // The "connection required" alert appears instead.
        ListSteps.offline();
        ListSteps.tapRow(radio.findViewById(R.id.mog_artist_radio_list_view), 1);
        assertNull(HomeSettingsSteps.started());
        assertEquals(radio.getString(R.string.title_connection_required), ListSteps.alertTitle());
    }

    /**
     * Settles first so the artist page has loaded before its albums row is clicked. It then waits
     * for the result list and settles again so the albums are shown.
     */
    private static GenericResultListActivity artistAlbums(Activity artistPage) {
        AppHost.settle(1000);
        artistPage.findViewById(R.id.artist_page_albums_row).performClick();
        GenericResultListActivity albums = AppHost.follow(GenericResultListActivity.class, 10000);
        AppHost.settle(1000);
        return albums;
    }

    /**
     * Clicks a sort button, waits for the new order, and asserts that this button is now the
     * selected one. It returns the list's rows as text for the caller to compare.
     */
    private static List<String> sortedBy(GenericResultListActivity albums, int button) {
        albums.findViewById(button).performClick();
        AppHost.settle(1000);
        assertTrue(albums.findViewById(button).isSelected());
        return ListSteps.rows(BrowseJobsTest.list(albums));
    }

    @Test
    public void artistAlbumsSortByPopularAzAndDate() throws Exception {
        BrowseMogArtistRadio radio = radioPicks();
        ListSteps.tapRow(radio.findViewById(R.id.mog_artist_radio_list_view), 1);
        GenericResultListActivity albums = artistAlbums(AppHost.follow(ArtistPage.class, 10000));
        // With only two albums each order is one of these two lists. Popularity and A-Z give the
        // same order here, while date puts the 2011 album before the 2009 one.
        List<String> lightsFirst = Arrays.asList("Lights on the River | 2009", "Paper Moons | 2011");
        List<String> newestFirst = Arrays.asList("Paper Moons | 2011", "Lights on the River | 2009");
        // with no choice saved yet the list is by popularity, and that button is selected
        assertTrue(albums.findViewById(R.id.sort_by_popularity).isSelected());
        assertEquals(lightsFirst, ListSteps.rows(BrowseJobsTest.list(albums)));
        assertEquals(newestFirst, sortedBy(albums, R.id.sort_by_date));
        assertEquals(lightsFirst, sortedBy(albums, R.id.sort_by_az));
        // After A-Z is picked, the date button is no longer selected, so the sort buttons act as a
        // single choice.
        assertFalse(albums.findViewById(R.id.sort_by_date).isSelected());
        assertEquals(newestFirst, sortedBy(albums, R.id.sort_by_date));
        // Picking date last leaves 0 stored under searchArtistAlbumSortOrder.
        assertEquals(Integer.valueOf(0), Preferences.getInt(albums, "searchArtistAlbumSortOrder"));
    }

    /** The newly sorted albums reach the list on the UI thread, together with the list's notice of them. */
    @Test
    public void sortedAlbumsReachTheListOnlyOnTheUiThread() throws Exception {
        BrowseMogArtistRadio radio = radioPicks();
        ListSteps.tapRow(radio.findViewById(R.id.mog_artist_radio_list_view), 1);
        GenericResultListActivity albums = artistAlbums(AppHost.follow(ArtistPage.class, 10000));
        // The adapter is fetched once and kept, so the checks below see the same adapter object
        // change its items.
        ListAdapter adapter = BrowseJobsTest.list(albums).getAdapter();
        assertEquals("Lights on the River", ((Album) adapter.getItem(0)).getAlbumName());
        albums.findViewById(R.id.sort_by_date).performClick();
        // Thread.sleep lets background work run without running the main looper. The first item
        // must be unchanged afterwards, which shows the new order is not handed to the adapter
        // from the background.
        Thread.sleep(1500);
        assertEquals("Lights on the River", ((Album) adapter.getItem(0)).getAlbumName());
        // Only after AppHost.settle runs the UI thread does the adapter show the date order, with
        // the 2011 album first.
        AppHost.settle(1000);
        assertEquals("Paper Moons", ((Album) adapter.getItem(0)).getAlbumName());
    }

    @Test
    public void popularOrderIsTheChartsAndIsKeptForTheNextList() throws Exception {
        BrowseCharts charts = charts();
        charts.findViewById(R.id.charts_artists_button).performClick();
        // Row 0 of the artists chart is the top artist, whose albums follow the charts' rank by
        // default.
        ListSteps.tapRow(charts.findViewById(R.id.artists_list_view), 0);
        ArtistPage page = AppHost.follow(ArtistPage.class, 10000);
        GenericResultListActivity albums = artistAlbums(page);
        // Mira Solano's albums by the charts' rank: Sunday Colours is 1st there, Second Spring 4th
        assertEquals(Arrays.asList("Sunday Colours | 2012", "Second Spring | 2013"),
                ListSteps.rows(BrowseJobsTest.list(albums)));
        assertEquals(Arrays.asList("Second Spring | 2013", "Sunday Colours | 2012"),
                sortedBy(albums, R.id.sort_by_az));
        // The list is finished and opened again from the same artist page. The A-Z choice must
        // carry over to the new list, both as the selected button and as the row order.
        albums.finish();
        GenericResultListActivity again = artistAlbums(page);
        assertTrue(again.findViewById(R.id.sort_by_az).isSelected());
        assertEquals(Arrays.asList("Second Spring | 2013", "Sunday Colours | 2012"),
                ListSteps.rows(BrowseJobsTest.list(again)));
    }
}
