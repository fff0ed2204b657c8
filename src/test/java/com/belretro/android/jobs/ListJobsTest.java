/*
 * Robolectric tests of list behaviour: paging with a "tap to load more" row, the letter overlay
 * shown while scrolling, single and double taps on a row's menu button, and the text filter on
 * downloaded playlists. The paging and overlay tests need an artist with many songs.
 * serveLongArtist writes an enlarged copy of the server's data into a temporary directory and
 * points the "stubserver.dir" property at it, and serveDefault undoes this in a finally block. The
 * other tests use the default catalogue and check downloads by querying the offline_tracks table
 * through ChartsJobsTest.column. rowOnScreen scrolls a row into view before its views are touched.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.ArtistPage;
import com.belretro.android.activity.BrowseCharts;
import com.belretro.android.activity.GenericResultListActivity;
import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.MyDownloads;
import com.belretro.android.host.AppHost;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** List conveniences: "tap to load more" paging, the letter overlay, the row menu button's single and
 *  double tap, and the text filter on downloaded lists. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

    /** The stand-in server's catalogue plus artist 6, first in the artist chart, with 205 songs A..Z. */
    private static List<String> serveLongArtist() throws Exception {
        // A new temporary directory on each call holds the edited data file and a copy of the
        // keystore.
        File dir = Files.createTempDirectory("longartist").toFile();
        // Parses the default catalogue from UTF-8. The edits below change this tree in memory
        // before it is written out.
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        JsonObject artist = new JsonObject();
        artist.addProperty("artist_id", "6");
        artist.addProperty("artist_name", "Long Player");
        artist.add("similars", new JsonArray());
        data.getAsJsonArray("artists").add(artist);
        List<String> names = new ArrayList<>();
        JsonArray tracks = new JsonArray();
        // 205 songs take letters spread evenly in order. For i=0 the letter is 'A'. For i=100,
        // 2600/205 = 12 gives 'M'. For i=190, 4940/205 = 24 gives 'Y'. For i=204 the result is 25,
        // 'Z'. The zero-padded index keeps every name distinct, and the ids run from 2000 to 2204.
        for (int i = 0; i < 205; i++) {
            JsonObject track = new JsonObject();
            names.add((char) ('A' + i * 26 / 205) + " Song " + String.format("%03d", i));
            track.addProperty("track_id", String.valueOf(2000 + i));
            track.addProperty("track_name", names.get(i));
            track.addProperty("seconds", 100);
            tracks.add(track);
        }
        // One album, linked through artist_id 6, carries all 205 tracks, so the artist's songs
        // list holds every one of them.
        JsonObject album = new JsonObject();
        album.addProperty("album_id", "17");
        album.addProperty("album_name", "Everything");
        album.addProperty("artist_id", "6");
        album.addProperty("year", 2014);
        album.addProperty("genre", "Pop");
        album.add("tracks", tracks);
        data.getAsJsonArray("albums").add(album);
        // Builds a new chart with "6" ahead of the existing artists, so Long Player is row 0, the
        // row that longArtistSongs taps.
        JsonArray chart = new JsonArray();
        chart.add("6");
        chart.addAll(data.getAsJsonObject("charts").getAsJsonArray("artists"));
        data.getAsJsonObject("charts").add("artists", chart);
        Files.write(new File(dir, "data.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The server directory needs the keystore next to data.json, so the file is copied over
        // any existing copy.
        Files.copy(new File("stubs/server/localhost.p12").toPath(), new File(dir, "localhost.p12").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The running server is stopped, then the property names the new directory. The names are
        // returned in catalogue order for tests to compare rows against.
        StubServer.stop();
        System.setProperty("stubserver.dir", dir.getPath());
        return names;
    }

    /**
     * Stops the server and clears the property, reversing serveLongArtist.
     */
    private static void serveDefault() {
        StubServer.stop();
        System.clearProperty("stubserver.dir");
    }

    /** Home, Charts, the artists tab, Long Player's page, its songs. */
    private static GenericResultListActivity longArtistSongs() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        home.findViewById(R.id.home_charts_button).performClick();
        BrowseCharts charts = AppHost.follow(BrowseCharts.class, 10000);
        // Each settle lets the screen just opened load its list before the next tap.
        AppHost.settle(1000);
        charts.findViewById(R.id.charts_artists_button).performClick();
        ListSteps.tapRow(charts.findViewById(R.id.artists_list_view), 0);
        ArtistPage page = AppHost.follow(ArtistPage.class, 10000);
        AppHost.settle(1000);
        page.findViewById(R.id.artist_page_songs_row).performClick();
        GenericResultListActivity songs = AppHost.follow(GenericResultListActivity.class, 10000);
        AppHost.settle(1500);
        return songs;
    }

    /** The row on screen at the position, after scrolling the list to it. */
    private static View rowOnScreen(ListView list, int position) {
        // A ListView has children only for its visible rows, so the index is taken relative to the
        // first visible position. For example, position 200 with row 195 first on screen gives
        // child 5.
        list.setSelection(position);
        AppHost.settle(300);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Rows read through ListSteps join their texts with " | ". The pipe is escaped for the regex,
     * and the first part is the track name.
     */
    private static String trackName(String row) {
        return row.split(" \\| ")[0];
    }

    @Test
    public void tapToLoadMoreFetchesTheNextPage() throws Exception {
        List<String> names = serveLongArtist();
        try {
            ListView list = BrowseJobsTest.list(longArtistSongs());
            List<String> rows = ListSteps.rows(list);
            // the first page holds 200 of the 205 (count=200, total=205), then the "more" row
            assertEquals(201, rows.size());
            // Index 199 is the last song on the first page.
            assertEquals(names.get(199), trackName(rows.get(199)));
            TextView more = rowOnScreen(list, 200).findViewById(R.id.simple_text_view);
            assertEquals(list.getContext().getString(R.string.label_tap_load_more), more.getText().toString());
            more.performClick();
            AppHost.settle(1500);
            rows = ListSteps.rows(list);
            // After the second page loads, the "more" row is gone and the count is exactly 205.
            assertEquals(205, rows.size());
            List<String> shown = new ArrayList<>();
            for (String row : rows) {
                shown.add(trackName(row));
            }
            // All 205 names appear in catalogue order, with none repeated or skipped across the
            // page boundary.
            assertEquals(names, shown);
        } finally {
            serveDefault();
        }
    }

    @Test
    public void letterOverlayShowsWhileScrolling() throws Exception {
        serveLongArtist();
        try {
            GenericResultListActivity songs = longArtistSongs();
            ListView list = BrowseJobsTest.list(songs);
            // The overlay is added as a window of its own, so it is found among the views the
            // shadow window manager holds. The loop keeps the last TextView found.
            ShadowWindowManagerImpl windows = Shadow.extract(songs.getSystemService(WindowManager.class));
            TextView overlay = null;
            for (View view : windows.getViews()) {
                if (view instanceof TextView) {
                    overlay = (TextView) view;
                }
            }
            assertEquals(View.INVISIBLE, overlay.getVisibility());
            // A scroll from 3 to 100 moves the list, which shows the overlay with row 100's
            // letter, 'M'.
            rowOnScreen(list, 3);
            rowOnScreen(list, 100);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertEquals("M", overlay.getText().toString());
            rowOnScreen(list, 190);
            assertEquals("Y", overlay.getText().toString());
            // After three seconds of idle main looper with no scrolling, the overlay is hidden
            // again.
            AppHost.settle(100);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(View.INVISIBLE, overlay.getVisibility());
        } finally {
            serveDefault();
        }
    }

    @Test
    public void rowMenuSingleTapShowsSheetDoubleTapDownloads() throws Exception {
        GenericResultListActivity list = BrowseJobsTest.open(BrowseJobsTest.browse("demo", "demo123"),
                R.id.browse_new_releases_row);
        ListView albums = BrowseJobsTest.list(list);
        // A single tap opens the row's menu sheet. Its first item is "download album", and nothing
        // is downloaded yet.
        ListSteps.tap(rowOnScreen(albums, 0).findViewById(R.id.row_menu_button));
        List<String> items = ListSteps.rows(AppHost.find(
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class));
        assertEquals(list.getString(R.string.action_download_album), items.get(0));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(ChartsJobsTest.column(list, "select track_id from offline_tracks").isEmpty());

        // A double tap on the same button downloads the album straight away, storing its three
        // tracks, 120 to 122, in id order.
        ListSteps.doubleTap(rowOnScreen(albums, 0).findViewById(R.id.row_menu_button));
        AppHost.settle(1500);
        assertEquals(Arrays.asList("120", "121", "122"),
                ChartsJobsTest.column(list, "select track_id from offline_tracks order by id"));
        assertEquals(View.VISIBLE, rowOnScreen(albums, 0).findViewById(R.id.download_indicator).getVisibility());

        // Without a network, a double tap on row 1 raises the "connection required" alert and
        // stores nothing more, so the count stays at 3.
        ListSteps.offline();
        ListSteps.doubleTap(rowOnScreen(albums, 1).findViewById(R.id.row_menu_button));
        AppHost.settle(500);
        assertEquals(list.getString(R.string.title_connection_required), ListSteps.alertTitle());
        assertEquals(3, ChartsJobsTest.column(list, "select track_id from offline_tracks").size());
    }

    /**
     * Starts from any screen that has the play controls' home button and opens Downloads, then
     * Playlists.
     */
    private static GenericResultListActivity downloadedPlaylists(Activity from) {
        from.findViewById(R.id.playcontrol_home_button).performClick();
        HomePage home = AppHost.follow(HomePage.class, 10000);
        home.findViewById(R.id.home_downloads_button).performClick();
        MyDownloads downloads = AppHost.follow(MyDownloads.class, 10000);
        downloads.findViewById(R.id.my_downloads_playlists).performClick();
        GenericResultListActivity list = AppHost.follow(GenericResultListActivity.class, 10000);
        AppHost.settle(500);
        return list;
    }

    /**
     * Drops the header rows from the front, leaving only the list's own entries.
     */
    private static List<String> rowsBelowHeader(ListView list) {
        List<String> rows = ListSteps.rows(list);
        return rows.subList(list.getHeaderViewsCount(), rows.size());
    }

    @Test
    public void textFilterOnDownloadedPlaylists() throws Exception {
        GenericResultListActivity featured = BrowseJobsTest.open(BrowseJobsTest.browse("demo", "demo123"),
                R.id.browse_mogger_playlists_row);
        GenericResultListActivity empty = downloadedPlaylists(featured);
        // With nothing downloaded, the list shows one row with the "no downloaded playlists" text.
        assertEquals(Collections.singletonList(empty.getString(R.string.text_no_downloaded_playlists)),
                rowsBelowHeader(BrowseJobsTest.list(empty)));

        ListView playlists = BrowseJobsTest.list(featured);
        ListSteps.doubleTap(rowOnScreen(playlists, 0).findViewById(R.id.row_menu_button));
        ListSteps.doubleTap(rowOnScreen(playlists, 1).findViewById(R.id.row_menu_button));
        AppHost.settle(1500);
        // Double tapping the first two featured playlists downloads eight tracks between them.
        assertEquals(8, ChartsJobsTest.column(featured, "select track_id from offline_tracks").size());

        GenericResultListActivity downloaded = downloadedPlaylists(featured);
        ListView list = BrowseJobsTest.list(downloaded);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(Arrays.asList("Fresh Finds", "Quiet Evening"), rowsBelowHeader(list));
        EditText filter = downloaded.findViewById(R.id.search_edit_text);
        // "qui" matches "Quiet Evening", so the filter ignores case here.
        filter.setText("qui");
        AppHost.settle(300);
        assertEquals(Collections.singletonList("Quiet Evening"), rowsBelowHeader(list));
        // An empty filter brings both playlists back.
        filter.setText("");
        AppHost.settle(300);
        assertEquals(2, rowsBelowHeader(list).size());
    }
}
