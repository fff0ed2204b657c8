package com.belretro.android.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.Browse;
import com.belretro.android.activity.BrowseCharts;
import com.belretro.android.activity.BrowseMogArtistRadio;
import com.belretro.android.activity.GenericResultListActivity;
import com.belretro.android.activity.MyLibrary;
import com.belretro.android.activity.PlaylistPage;
import com.belretro.android.host.AppHost;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The Browse menu and the lists it opens: new releases, editors' picks, just for you,
 *  featured playlists, my playlists; offline and "service unavailable" on the way. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    /**
     * Signs in through the web sign-in page, taps Browse on the home page and waits up to 10 s for
     * the Browse activity.
     */
    static Browse browse(String login, String password) throws Exception {
        Activity home = AppHost.launchSignedIn(login, password);
        home.findViewById(R.id.home_browse_button).performClick();
        return AppHost.follow(Browse.class, 10000);
    }

    static GenericResultListActivity open(Activity from, int row) {
        from.findViewById(row).performClick();
        GenericResultListActivity list = AppHost.follow(GenericResultListActivity.class, 10000);
        // The 1 s of settling lets the list's rows arrive from the server before the caller reads
        // them.
        AppHost.settle(1000);
        return list;
    }

    /**
     * Used on the list activity that open returns, whose result list has this id.
     */
    static ListView list(Activity a) {
        return a.findViewById(R.id.result_list_list_view);
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.result_list_title)).getText().toString();
    }

    @Test
    public void browseMenuOpensEachList() throws Exception {
        Browse browse = browse("demo", "demo123");
        // rows, screens and types are parallel by index: row i must start screens[i] with
        // resultType types[i].
        int[] rows = { R.id.browse_my_library_row, R.id.browse_my_playlists_row, R.id.browse_new_releases_row,
                R.id.just_for_you_row, R.id.browse_charts_row, R.id.browse_editors_picks_row,
                R.id.browse_mog_artist_radio_row, R.id.browse_mogger_playlists_row };
        Class<?>[] screens = { MyLibrary.class, GenericResultListActivity.class, GenericResultListActivity.class,
                GenericResultListActivity.class, BrowseCharts.class, GenericResultListActivity.class,
                BrowseMogArtistRadio.class, GenericResultListActivity.class };
        // 0 is expected where no resultType is passed, because getIntExtra then returns its
        // default of 0.
        int[] types = { 0, 26, 20, 27, 0, 24, 0, 25 };
        for (int i = 0; i < rows.length; i++) {
            browse.findViewById(rows[i]).performClick();
            Intent intent = HomeSettingsSteps.started();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra("resultType", 0));
        }
    }

    @Test
    public void browseRowsOfflineShowConnectionAlert() throws Exception {
        Browse browse = browse("demo", "demo123");
        // The app goes offline only after sign-in, because signing in needs the server.
        ListSteps.offline();
        for (int row : new int[] { R.id.browse_new_releases_row, R.id.browse_charts_row,
                R.id.browse_mog_artist_radio_row }) {
            browse.findViewById(row).performClick();
            // No activity is started; the connection-required alert stands instead.
            assertNull(HomeSettingsSteps.started());
            assertEquals(browse.getString(R.string.title_connection_required), ListSteps.alertTitle());
        }
    }

    @Test
    public void newReleasesTapOpensAlbum() throws Exception {
        GenericResultListActivity list = open(browse("demo", "demo123"), R.id.browse_new_releases_row);
        assertEquals(list.getString(R.string.title_new_releases), title(list));
        // Each row reads as title | year | artist.
        assertEquals(Arrays.asList("Second Spring | 2013 | Mira Solano", "Sunday Colours | 2012 | Mira Solano",
                "Avenue Nights | 2011 | Cobalt Avenue"), ListSteps.rows(list(list)));
        // Row 1 is Sunday Colours, whose album id is 13.
        ListSteps.tapRow(list(list), 1);
        AlbumPage album = AppHost.follow(AlbumPage.class, 10000);
        assertEquals("13", album.getIntent().getStringExtra("albumId"));
    }

    @Test
    public void editorsPicks() throws Exception {
        GenericResultListActivity list = open(browse("demo", "demo123"), R.id.browse_editors_picks_row);
        assertEquals(list.getString(R.string.title_todays_albums), title(list));
        assertEquals(Arrays.asList("Blue Hour Sessions | 2008 | Elsa Varga Trio", "Cold Harbour | 2010 | Northwind Choir",
                "Lights on the River | 2009 | The Paper Lanterns"), ListSteps.rows(list(list)));
    }

    @Test
    public void justForYouIsTheSignedInUsers() throws Exception {
        GenericResultListActivity list = open(browse("ann", "ann123"), R.id.just_for_you_row);
        assertEquals(list.getString(R.string.title_just_for_you), title(list));
        // This list depends on the signed-in user: ann gets these two albums.
        assertEquals(Arrays.asList("Second Spring | 2013 | Mira Solano",
                "Lights on the River | 2009 | The Paper Lanterns"), ListSteps.rows(list(list)));
    }

    @Test
    public void justForYouCarryingTheTokenGoesOverHttps() throws Exception {
        Browse browse = browse("ann", "ann123");
        Jobs.mediaHost(false); // the server's plain http side stops answering
        try {
            // Two rows still arrive while plain http is down, so the request carrying the token
            // went over https.
            assertEquals(2, ListSteps.rows(list(open(browse, R.id.just_for_you_row))).size());
        } finally {
            Jobs.mediaHost(true);
        }
    }

    @Test
    public void featuredPlaylistsTapOpensPlaylist() throws Exception {
        GenericResultListActivity list = open(browse("demo", "demo123"), R.id.browse_mogger_playlists_row);
        assertEquals(list.getString(R.string.title_mogger_playlists), title(list));
        assertEquals(Arrays.asList("Quiet Evening", "Fresh Finds"), ListSteps.rows(list(list)));
        // Row 1 is Fresh Finds, playlist 902.
        ListSteps.tapRow(list(list), 1);
        PlaylistPage page = AppHost.follow(PlaylistPage.class, 10000);
        assertEquals("902", page.getIntent().getStringExtra("playlistId"));
    }

    @Test
    public void myPlaylistsAreTheUsersOwn() throws Exception {
        GenericResultListActivity list = open(browse("demo", "demo123"), R.id.browse_my_playlists_row);
        assertEquals(list.getString(R.string.title_my_playlists), title(list));
        // demo owns just one playlist, Road Trip, whose id is 900.
        assertEquals(Arrays.asList("Road Trip"), ListSteps.rows(list(list)));
        ListSteps.tapRow(list(list), 0);
        assertEquals("900", AppHost.follow(PlaylistPage.class, 10000).getIntent().getStringExtra("playlistId"));
    }

    @Test
    public void serviceUnavailableAfterFailedRetries() throws Exception {
        Browse browse = browse("demo", "demo123");
        // The server stops after sign-in, so only the list's own requests fail.
        StubServer.stop();
        GenericResultListActivity list = open(browse, R.id.browse_editors_picks_row);
        for (int second = 0; second < 5; second++) {
            // two retries, 3 s apart, before the list gives up
            assertNull(ListSteps.alertTitle());
            // Each pass moves the main looper 1 s forward and gives worker threads 300 ms of real
            // time. For the first five seconds, no alert may show.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            AppHost.settle(300);
        }
        // The test then allows up to ten more seconds for the alert to appear.
        for (int second = 0; second < 10 && ListSteps.alertTitle() == null; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            AppHost.settle(300);
        }
        assertEquals(list.getString(R.string.title_service_unavailable), ListSteps.alertTitle());
        // After giving up, the list stays empty.
        assertEquals(0, list(list).getAdapter().getCount());
    }
}
