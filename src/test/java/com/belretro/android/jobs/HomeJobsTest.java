/*
 * Robolectric tests that sign in through AppHost, click home page buttons, and check which
 * activity each starts, or which alert or toast replaces it when the phone is offline or force
 * offline mode is on. A final test checks that loading large album art leaves no temp file open.
 * Helpers from HomeSettingsSteps fake the phone's network and read Robolectric's queue of started
 * intents. drain() must run before a click whose intent is checked, so older entries are not
 * mistaken for it. Each test begins by calling StubServer.stop().
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.belretro.android.R;
import com.belretro.android.activity.Browse;
import com.belretro.android.activity.BrowseCharts;
import com.belretro.android.activity.GenericResultListActivity;
import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.MyDownloads;
import com.belretro.android.activity.MyLibrary;
import com.belretro.android.activity.Search;
import com.belretro.android.activity.Settings;
import com.belretro.android.host.AppHost;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.util.HttpConnectionUtils;
import com.belretro.android.util.ImageUtils;
import com.belretro.android.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.belretro.android.jobs.HomeSettingsSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home page online and offline ("Go online"), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * These five buttons need a connection, and their order matches the messages array in the
     * offline test. The downloads button is left out because it still opens offline.
     */
    private static final int[] ONLINE_BUTTONS = {R.id.home_search_button, R.id.home_new_releases_button,
            R.id.home_charts_button, R.id.home_browse_button, R.id.home_my_library_button};

    @Before
    public void freshServer() {
        StubServer.stop();
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        HomePage home = (HomePage) AppHost.launchSignedIn("demo", "demo123");
        // screens and buttons are parallel arrays: index i pairs a button with the activity class
        // it must open, so both must keep the same length and order.
        Class<?>[] screens = {Search.class, GenericResultListActivity.class, BrowseCharts.class, Browse.class,
                MyLibrary.class, MyDownloads.class};
        int[] buttons = {R.id.home_search_button, R.id.home_new_releases_button, R.id.home_charts_button,
                R.id.home_browse_button, R.id.home_my_library_button, R.id.home_downloads_button};
        Activity[] opened = new Activity[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            // Empties the started-intent queue before each click, so entries left by sign-in or
            // the previous click are gone.
            drain();
            home.findViewById(buttons[i]).performClick();
            Activity screen = AppHost.next(10000);
            assertEquals(screens[i], screen.getClass());
            // Index 1 is new releases, which opens the generic list with resultType 20. The
            // default of -1 makes a missing extra fail instead of passing.
            if (i == 1) {
                assertEquals("new releases", 20, screen.getIntent().getIntExtra("resultType", -1));
            }
            opened[i] = screen;
        }
        // Back on the home page closes every screen.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Keeping every opened screen lets the loop prove that the back key finished all of them,
        // not just the home page.
        assertTrue(home.isFinishing());
        for (Activity screen : opened) {
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void onlineButtonsSayConnectionRequiredOffline() throws Exception {
        HomePage home = (HomePage) AppHost.launchSignedIn("demo", "demo123");
        int[] messages = {R.string.text_search_when_connected, R.string.text_new_releases_when_connected,
                R.string.text_mog_charts_when_connected, R.string.text_browse_when_connected,
                R.string.text_favorites_when_connected};
        // Sets a disconnected active network, sends the connectivity broadcast and idles the main
        // looper. drain then drops intents started before going offline.
        network(OFFLINE, 0);
        drain();
        for (int i = 0; i < ONLINE_BUTTONS.length; i++) {
            home.findViewById(ONLINE_BUTTONS[i]).performClick();
            // Each alert's message must be messages[i] for ONLINE_BUTTONS[i]. A null started()
            // proves no screen opened behind the alert.
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.title_connection_required), shadowOf(alert).getTitle());
            assertEquals(home.getString(messages[i]), shadowOf(alert).getMessage());
            alert.dismiss();
            assertNull(started());
        }
        // Downloads is the one button that still starts its screen while offline.
        home.findViewById(R.id.home_downloads_button).performClick();
        assertEquals(MyDownloads.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void offlineHomeGoesBackOnline() throws Exception {
        HomePage offline = forceOffline();
        // The offline layout has no search button, so a null lookup shows the forced-offline page
        // is showing.
        assertNull(offline.findViewById(R.id.home_search_button));
        offline.findViewById(R.id.home_online_mode_button).performClick();
        // Going online sets the preference back to "off", swaps in the online layout and leaves
        // the download queue running.
        assertEquals("off", Preferences.get(offline, "forceOfflineMode"));
        for (int button : ONLINE_BUTTONS) {
            assertNotNull("the online home page", offline.findViewById(button));
        }
        assertNotNull(offline.findViewById(R.id.home_downloads_button));
        assertNull(offline.findViewById(R.id.home_online_mode_button));
        assertFalse(DownloadQueueManager.getInstance().isPaused());
    }

    @Test
    public void offlineHomeRefusesRadioAndGoingOnlineWithoutNetwork() throws Exception {
        HomePage offline = forceOffline();
        offline.findViewById(R.id.playcontrol_radiomode_button).performClick();
        assertEquals(offline.getString(R.string.toast_radio_not_available_offline), ShadowToast.getTextOfLatestToast());

        // With no network at all, the online mode button shows the connection-required alert
        // instead of switching.
        network(OFFLINE, 0);
        offline.findViewById(R.id.home_online_mode_button).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offline.getString(R.string.text_online_when_connected), shadowOf(alert).getMessage());

        // The phone is connected again, with no word yet from the system.
        activeNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // The connectivity manager now reports Wi-Fi, but no broadcast has been sent. The app
        // still refuses with a toast, keeping the preference "on" and the offline layout.
        offline.findViewById(R.id.home_online_mode_button).performClick();
        assertEquals(offline.getString(R.string.toast_online_mode_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals("on", Preferences.get(offline, "forceOfflineMode"));
        assertNotNull(offline.findViewById(R.id.home_online_mode_button));
    }

    /** The home page's large album art comes through a file, which is not left open. */
    @Test
    public void largeArtLeavesNoFileOpen() throws Exception {
        AppHost.launchSignedIn("demo", "demo123");
        // Fetches album "10" at 300 by 300 through the disk-backed loader, which must return a
        // bitmap.
        assertNotNull(HttpConnectionUtils.getLargeBitmapFromURLViaDisk(ImageUtils.getAlbumImageURL("10", 300, 300)));
        // On Linux each entry in /proc/self/fd is a symlink to what the descriptor has open, so a
        // target containing "tempfile_" means a temp file is still open. When the link cannot be
        // read, target stays "" and that descriptor passes.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String target = "";
            try {
                target = Files.readSymbolicLink(fd.toPath()).toString();
            } catch (IOException closedMeanwhile) {
                // an fd of another thread that closed since the listing
            }
            assertFalse(target, target.contains("tempfile_"));
        }
    }

    /** Signs in, turns on "force offline mode" in Settings and goes home: the offline home page. */
    private static HomePage forceOffline() throws Exception {
        // The order matters: Settings is opened from the signed-in home page's menu, the checkbox
        // is ticked, and only then does goHome show the offline page that the assertion below
        // checks.
        Settings settings = openSettings(AppHost.launchSignedIn("demo", "demo123"));
        ((CheckBox) settings.findViewById(R.id.force_offline_mode_checkbox)).performClick();
        HomePage offline = goHome(settings);
        assertNotNull(offline.findViewById(R.id.home_online_mode_button));
        return offline;
    }
}
