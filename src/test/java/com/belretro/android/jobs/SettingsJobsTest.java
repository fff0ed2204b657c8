/*
 * Drives the signed-in app through its Settings screen under Robolectric, checking that each
 * switch tested changes both its stored preference and the app's behaviour: offline mode, home
 * album art, download and stream quality, account status, the developer panel and sign-out. Most
 * steps come from HomeSettingsSteps (launching, opening Settings, setting the network, polling,
 * going home). Preferences, the DownloadQueueManager singleton and MogUtils.IS_DEBUG_CLIENT are
 * static state that the tests read and change. The exits helper swaps the JVM's security manager
 * for one step, so a System.exit call can be observed without ending the test process.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.BrowseCharts;
import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.activity.SessionStore;
import com.belretro.android.activity.Settings;
import com.belretro.android.activity.WebViewActivity;
import com.belretro.android.host.AppHost;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.service.bindings.MogService;
import com.belretro.android.util.LoginUtils;
import com.belretro.android.util.MogUtils;
import com.belretro.android.util.Preferences;
import com.facebook.android.Facebook;

import java.io.File;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

import static com.belretro.android.jobs.HomeSettingsSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings and signing out, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used for the trial end date and
     * the Facebook session expiry.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Runs before every test and stops any StubServer still running from an earlier test in the
     * same JVM, so no server is left over when a test launches.
     */
    @Before
    public void freshServer() {
        StubServer.stop();
    }

    /**
     * Forcing offline mode pauses downloads and cuts the play queue to downloaded songs. Turning
     * it off is refused while the phone has no network. Once on Wi-Fi, turning it off restores the
     * earlier queue and resumes downloads.
     */
    @Test
    public void forceOfflineModeKeepsOnlyDownloadsAndNeedsTheNetworkToEnd() throws Exception {
        HomePage home = (HomePage) AppHost.launchSignedIn("demo", "demo123");
        // The queue size is taken before going offline so the last check can show that the whole
        // queue came back, not just that the queue is non-empty.
        int queued = playCharts(home).getPlayQueueService().getTracks().size();
        Settings settings = openSettings(home);
        CheckBox box = settings.findViewById(R.id.force_offline_mode_checkbox);
        assertFalse(box.isChecked());
        box.performClick();
        assertEquals("on", Preferences.get(settings, "forceOfflineMode"));
        assertTrue(DownloadQueueManager.getInstance().isPaused());
        // Nothing was downloaded in this test, so keeping only downloaded songs leaves the queue
        // empty.
        assertTrue("nothing is downloaded", settings.getPlayQueueService().getTracks().isEmpty());
        assertNotNull(goHome(settings).findViewById(R.id.home_online_mode_button));

        // With no network, the click that would turn the mode off must fail: the box stays
        // checked, a "Connectivity Required" alert appears and the preference stays "on".
        network(OFFLINE, 0);
        box.performClick();
        assertTrue(box.isChecked());
        assertEquals("Connectivity Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("on", Preferences.get(settings, "forceOfflineMode"));

        // Back on Wi-Fi the same click succeeds, which shows the earlier refusal came from the
        // missing network.
        network(ConnectivityManager.TYPE_WIFI, 0);
        box.performClick();
        assertEquals("off", Preferences.get(settings, "forceOfflineMode"));
        assertEquals(queued, settings.getPlayQueueService().getTracks().size());
        assertFalse(DownloadQueueManager.getInstance().isPaused());
    }

    /**
     * The home page top view gets a BitmapDrawable background from the playing album only while
     * the album-art setting is on.
     */
    @Test
    public void homePageShowsTheAlbumArtOnlyWhenTheSettingIsOn() throws Exception {
        PlayQueue queue = playCharts(AppHost.launchSignedIn("demo", "demo123"));
        // A current album id must be stored, otherwise there would be no art to show even with the
        // setting on.
        assertNotNull(Preferences.get(queue, "currentlyPlayingAlbumId"));
        Settings settings = openSettings(queue);
        CheckBox art = settings.findViewById(R.id.homepage_album_art_checkbox);
        assertFalse(art.isChecked());
        art.performClick();
        assertEquals("on", Preferences.get(settings, "homePageAlbumArt"));
        HomePage withArt = goHome(settings);
        // The art is polled for rather than checked once, since it appears only after the home
        // page has opened.
        waitFor("the album art", () -> withArt.findViewById(R.id.home_screen_top_view).getBackground() instanceof BitmapDrawable);

        art.performClick();
        assertEquals("off", Preferences.get(settings, "homePageAlbumArt"));
        HomePage plain = goHome(settings);
        // Gives any late art load half a second to land, so a null background afterwards means
        // none was set, not that it had not arrived yet.
        AppHost.settle(500);
        assertNull(plain.findViewById(R.id.home_screen_top_view).getBackground());
    }

    /**
     * With high-quality downloads on, every downloaded file holds the 320 kbit/s audio.
     */
    @Test
    public void highQualityDownloadsFetchTheHigherBitrate() throws Exception {
        HomePage home = (HomePage) AppHost.launchSignedIn("demo", "demo123");
        network(ConnectivityManager.TYPE_WIFI, 0);
        Settings settings = openSettings(home);
        CheckBox hq = settings.findViewById(R.id.high_quality_downloads_checkbox);
        assertFalse(hq.isChecked());
        hq.performClick();
        assertEquals("on", Preferences.get(settings, "highQualityDownloads"));

        // A double tap on the chart's menu button downloads its songs.
        home.findViewById(R.id.home_charts_button).performClick();
        // Waits up to 10,000 ms for BrowseCharts to be the activity started next.
        BrowseCharts charts = AppHost.follow(BrowseCharts.class, 10000);
        waitFor("the chart", () -> ((ListView) charts.findViewById(R.id.tracks_list_view)).getCount() > 1);
        tap(charts.findViewById(R.id.top_50_menu_button), 2);
        // Both parts are needed: stored offline tracks plus an empty download queue mean every
        // queued download has finished, so no file is measured half written.
        waitFor("the downloads", () -> DBManager.getOfflineTracks().size() > 0 && DBManager.getDownloadQueueCount() == 0);
        // Worked number: 320 × 32 = 10,240 bytes per file, where a 128 kbit/s download would be
        // 4,096 bytes, so the length alone shows which bitrate was fetched.
        for (OfflineTrack track : DBManager.getOfflineTracks()) {
            // The stand-in's audio is 32 bytes per kbit/s: 320 kbit/s.
            assertEquals(320 * 32, new File(track.getFilename()).length());
        }
    }

    /**
     * The stream bitrate follows the network: 320 on Wi-Fi, LTE and WiMAX, and 128 on UMTS. With
     * the high-quality-streams setting switched off, Wi-Fi also gets 128.
     */
    @Test
    public void highQualityStreamsOnlyOnWifiOr4G() throws Exception {
        HomePage home = (HomePage) AppHost.launchSignedIn("demo", "demo123");
        // Every data source the shadow media player is given lands here. The list is copy-on-write
        // so that additions from another thread are safe while the main thread polls contains.
        List<DataSource> streams = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            streams.add(source);
            // An empty MediaInfo is enough for the shadow player to accept the source.
            return new ShadowMediaPlayer.MediaInfo();
        });
        PlayQueue queue = playCharts(home);
        // Row 0 is the song playCharts already started, so assertStream taps nothing and only
        // checks its stream.
        assertStream(queue, streams, 0, 320);
        // Songs picked from the queue (not the one the player readies next) stream at the network's quality.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        // Each check uses a row not used before, so the growing stream list cannot already hold
        // that song's URL from an earlier step.
        assertStream(queue, streams, 3, 128);
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertStream(queue, streams, 6, 320);
        network(ConnectivityManager.TYPE_WIMAX, 0);
        assertStream(queue, streams, 2, 320);

        network(ConnectivityManager.TYPE_WIFI, 0);
        Settings settings = openSettings(home);
        CheckBox hq = settings.findViewById(R.id.high_quality_streams_checkbox);
        // The setting starts checked, which is why Wi-Fi streamed at 320 above.
        assertTrue(hq.isChecked());
        hq.performClick();
        assertEquals("off", Preferences.get(settings, "highQualityStreams"));
        assertStream(queue, streams, 5, 128);
    }

    /** Taps the queue's row (unless it plays already) and checks the stream the song is played from. */
    private static void assertStream(PlayQueue queue, List<DataSource> streams, int row, int bitrate) {
        ListView rows = queue.findViewById(R.id.playqueue_list_view);
        // Row 0 is not tapped because in this file it is always the song already playing.
        if (row > 0) {
            // The row view comes from the adapter so the click carries a real view; the row number
            // is passed as both position and id.
            rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        }
        String track = queue.getPlayQueueService().getTracks().get(row).getTrackId();
        // The bitrate is appended below; for example, row 3 on UMTS must appear as this prefix
        // followed by 128.
        String stream = "http://localhost/media/" + track + ".mp3?bitrate=";
        waitFor("song " + row + " at " + bitrate, () -> streams.contains(DataSource.toDataSource(stream + bitrate)));
        // Rules out the other bitrate for the same song: a 128 check requires no 320 URL, and a
        // 320 check requires no 128 URL.
        assertFalse(streams.contains(DataSource.toDataSource(stream + (bitrate == 320 ? 128 : 320))));
        // Also checks that the player really moved to that track, not only that a source was
        // prepared.
        waitFor("song " + row + " playing", () -> queue.getMogMediaPlayer().getIsPlaying()
                && track.equals(queue.getMogMediaPlayer().getCurrentlyPlayingTrack().getTrackId()));
    }

    @Test
    public void trialAccountShowsItsEndDateAndTheVersion() throws Exception {
        // The two readings bracket the sign-in, so the expected end date can be computed from
        // either side of it.
        long before = System.currentTimeMillis();
        Activity home = AppHost.launchSignedIn("ann", "ann123");
        long after = System.currentTimeMillis();
        Settings settings = openSettings(home);
        assertEquals("ann", text(settings, R.id.account_email_text_view));
        waitFor("the trial's end", () -> text(settings, R.id.account_status_text_view).startsWith("Trial ends"));
        // Minute precision: 14 days is 1,209,600,000 ms. If the minute changes during launch,
        // before and after format differently, so either string is accepted.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yy HH:mm");
        String status = text(settings, R.id.account_status_text_view);
        assertTrue(status, status.equals("Trial ends " + format.format(new Date(before + 14 * DAY)))
                || status.equals("Trial ends " + format.format(new Date(after + 14 * DAY))));
        assertEquals("1.0", text(settings, R.id.settings_version_text_view));
    }

    /**
     * The "bob" account shows as past due only after a play request is refused and the app stores
     * subscriptionPastDue as "true".
     */
    @Test
    public void pastDueAccountShowsPastDueOnceTheServerSaysSo() throws Exception {
        HomePage home = (HomePage) AppHost.launchSignedIn("bob", "bob123");
        home.findViewById(R.id.home_charts_button).performClick();
        BrowseCharts charts = AppHost.follow(BrowseCharts.class, 10000);
        waitFor("the chart", () -> ((ListView) charts.findViewById(R.id.tracks_list_view)).getCount() > 1);
        charts.findViewById(R.id.playlist_page_play_all_songs_row).performClick();
        waitFor("the server's refusal", () -> "true".equals(Preferences.get(charts, "subscriptionPastDue")));
        // Settings is opened only after the flag is stored, so the status label reflects the
        // server's answer.
        Settings settings = openSettings(charts);
        waitFor("past due", () -> settings.getString(R.string.label_status_past_due).equals(text(settings, R.id.account_status_text_view)));
    }

    /**
     * With the debug flag set, a long press on the radio-mode button shows the developer panel.
     * Its licence override, crash button and API host field are each tried, and a second long
     * press hides the panel again.
     */
    @Test
    public void developerPanelOnLongPressCannotPassTheLicenceCheck() throws Exception {
        // Set before Settings is opened, so the screen is built as in a debuggable build.
        MogUtils.IS_DEBUG_CLIENT = true; // as a debuggable build sets it
        Settings settings = openSettings(AppHost.launchSignedIn("demo", "demo123"));
        assertEquals("demo", text(settings, R.id.account_email_text_view));
        // Waiting for "active" makes sure the account status has loaded before the panel is used.
        waitFor("active", () -> settings.getString(R.string.label_status_active).equals(text(settings, R.id.account_status_text_view)));
        assertEquals(View.GONE, settings.findViewById(R.id.developer_settings).getVisibility());
        settings.findViewById(R.id.playcontrol_radiomode_button).performLongClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.developer_settings).getVisibility());

        // The carrier licence QA override: "licence OK" still meets the refusing licence check.
        assertTrue(((RadioButton) settings.findViewById(R.id.vcast_override_off)).isChecked());
        // Choosing "licence OK" stores 0 under vcastLicenseQAOverride.
        settings.findViewById(R.id.vcast_license_ok).performClick();
        assertEquals(Integer.valueOf(0), Preferences.getInt(settings, "vcastLicenseQAOverride"));
        Preferences.put(settings, "mogApiKeyOverride", "vcast"); // a carrier build
        drain();
        AppHost.launch();
        waitFor("the licence answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("not purchased"));
        // Waits up to a second for a started activity; after the refusal it must not be the home
        // page.
        Activity opened = AppHost.next(1000);
        assertFalse(opened instanceof HomePage);

        // The crash button throws on purpose, so the RuntimeException from the click is expected.
        assertThrows(RuntimeException.class, () -> settings.findViewById(R.id.crashApp).performClick());

        TextView host = settings.findViewById(R.id.api_host_text);
        assertEquals("localhost", host.getText().toString());
        host.performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's EditText is found through its decor view and filled before the positive
        // button is clicked.
        AppHost.find(prompt.getWindow().getDecorView(), EditText.class).setText("api.localhost");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted to the main thread before the two
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("api.localhost", Preferences.get(settings, "apiHostname"));
        // The new host reaches both the stored preference and the live REST adapter.
        assertEquals("api.localhost", RestAdapterProxy.getRestAdapter().getApiHost());

        settings.findViewById(R.id.playcontrol_radiomode_button).performLongClick();
        assertEquals(View.GONE, settings.findViewById(R.id.developer_settings).getVisibility());
    }

    /**
     * Signing out clears the API token, host and username, ends the Facebook session, pauses
     * downloads, finishes both activities and calls System.exit. The next start then goes to
     * sign-in.
     */
    @Test
    public void signOutClearsTheAccountEndsTheAppAndTheNextStartAsksToSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The saved token expires a day ahead, so the session is still valid when Settings reads
        // it.
        Facebook facebook = new Facebook("app");
        facebook.setAccessToken("fb-demo-token"); // connected to Facebook earlier
        facebook.setAccessExpires(System.currentTimeMillis() + DAY);
        SessionStore.save(facebook, app);
        HomePage home = (HomePage) AppHost.launchSignedIn("demo", "demo123");
        Settings settings = openSettings(home);
        assertTrue(settings.getFacebook().isSessionValid());
        // Confirms there is a token to clear, so the empty value afterwards is proved by the
        // sign-out.
        assertFalse(Preferences.getApiToken(app).isEmpty());

        // The app ends with System.exit: refused here, so the test process lives on.
        assertTrue("the app ended", exits(() -> settings.findViewById(R.id.sign_out_button).performClick()));
        assertEquals("", Preferences.getApiToken(app));
        assertEquals("", Preferences.get(app, "apiHostname"));
        assertEquals("", Preferences.get(app, "username"));
        assertFalse(settings.getFacebook().isSessionValid());
        assertTrue(DownloadQueueManager.getInstance().isPaused());
        // Both the home page under Settings and Settings itself must finish, not just the top
        // screen.
        assertTrue(home.isFinishing() && settings.isFinishing());

        // The next start (the host points the app at the stand-in server again) asks to sign in.
        Preferences.put(app, "apiHostname", "localhost");
        AppHost.launch();
        // The sign-in screen is a WebViewActivity, waited for for up to 30,000 ms.
        AppHost.follow(WebViewActivity.class, 30000);
    }

    /**
     * LoginUtils still reaches System.exit when no MogService instance exists yet.
     */
    @Test
    public void anExitBeforeTheServiceRunsStillEndsTheApp() {
        // Guards the premise that the service has not been created in this test.
        assertNull(MogService.getInstance());
        assertTrue("the app ended", exits(() -> LoginUtils.exitAppAndStopServices(RuntimeEnvironment.getApplication())));
    }

    /**
     * While signed out, the sign-in screen's first menu item is disabled, yet a debuggable build
     * still reaches Settings. There the status shows "logged out", the home button starts nothing,
     * and Back ends both screens.
     */
    @Test
    public void signedOutUserSeesLoggedOutAndBackEndsTheApp() throws Exception {
        AppHost.launch();
        WebViewActivity signIn = AppHost.follow(WebViewActivity.class, 30000);
        assertFalse("no Settings before signing in", menu(signIn).getItem(0).isEnabled());
        MogUtils.IS_DEBUG_CLIENT = true; // a debuggable build offers it
        Settings settings = openSettings(signIn);
        waitFor("logged out", () -> settings.getString(R.string.label_status_logged_out).equals(text(settings, R.id.account_status_text_view)));
        drain();
        settings.findViewById(R.id.playcontrol_home_button).performClick();
        // The home button must start no activity while signed out.
        assertNull("no way home without signing in", started());
        // Back on Settings finishes the sign-in screen beneath it as well.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing() && signIn.isFinishing());
    }

    /** Runs the step with System.exit refused, so the test process lives on; tells whether the app ended. */
    private static boolean exits(Runnable step) {
        // A one-element array lets the anonymous SecurityManager set the flag, since captured
        // locals must be effectively final.
        boolean[] exited = {false};
        // The previous manager is restored in the finally block, so exit is refused only while
        // this step runs.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overloads allow everything, so only checkExit refuses. A plain
            // SecurityManager would otherwise check every permission against the access
            // controller.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            // Records that exit was requested and throws, so System.exit does not end the JVM.
            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("the test process stays");
            }
        });
        try {
            step.run();
        } finally {
            System.setSecurityManager(previous);
        }
        return exited[0];
    }

    /**
     * The id must exist in the activity and name a TextView; otherwise a NullPointerException or a
     * ClassCastException follows.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
