/*
 * Runs the app's start-up paths under Robolectric: process defaults and stored preferences, the
 * splash-screen tap gesture, carrier licence refusal, starting with a stored token online or
 * offline, starting offline with no token, play-queue restore by MogService, and crash reporting
 * through ACRA. StartSteps supplies polling, alert lookup and a real token from the server, while
 * AppHost launches the app and follows the activities it starts. Tests put preferences or database
 * rows in place before AppHost.launch, because the start reads them. Tests that go online start
 * StubServer first and sign in through its API to get a token the server accepts.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belretro.android.R;
import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.MogApplication;
import com.belretro.android.activity.ReportingTestMogApplication;
import com.belretro.android.activity.Search;
import com.belretro.android.activity.Settings;
import com.belretro.android.host.AppHost;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.service.bindings.MogService;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Track;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.acra.CrashReportData;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

import static com.belretro.android.jobs.StartSteps.alert;
import static com.belretro.android.jobs.StartSteps.app;
import static com.belretro.android.jobs.StartSteps.message;
import static com.belretro.android.jobs.StartSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Process start, splash, carrier licence, token and continue, crash reporting, service start. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    @Test
    public void processStartSetsDefaultsAndBindsThePlayer() {
        // Robolectric has already created MogApplication before the test body runs, so these are
        // the values its start-up wrote.
        MogApplication app = (MogApplication) app();
        assertEquals("on", Preferences.get(app, "highQualityStreams"));
        assertEquals(RestAdapterProxy.getApiVersion(), Preferences.get(app, "mogApiVersion"));
        assertEquals("", Preferences.get(app, "mogApiKeyOverride"));
        assertNotNull(RestAdapterProxy.getRestAdapter().getApiKey());
        // The player's service connection must already be bound by process start.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(app.musicServiceConnection));
    }

    @Test
    public void aClientTypeSetUpIsFoundAgainAndTheDebugListingTakesEveryEntry() {
        MogApplication app = (MogApplication) app();
        // Sets a third-party client type, then reads it back through both the presence check and
        // the type getter.
        Preferences.setupThirdPartyOverrideClient(app, "vcast");
        assertTrue(Preferences.hasThirdPartyClientOverrideIdentifier(app));
        assertEquals("vcast", Preferences.getThirdPartyClientOverrideType(app));
        Preferences.setPlayCount(app, 3);
        // Adds one more entry for listPrefs to walk over.
        Preferences.setApiTokenExpiration(app, 5L);
        // The two checks below rely on listPrefs logging each entry with its preference key as tag
        // and its value as message.
        Preferences.listPrefs(app);
        assertEquals("vcast", ShadowLog.getLogsForTag("mogApiKeyOverride").get(0).msg);
        assertEquals("3", ShadowLog.getLogsForTag("countMogPlays").get(0).msg);
    }

    @Test
    public void anotherApiVersionClearsTheToken() {
        // onCreate is called again directly to act as a fresh process start over the stored
        // preferences.
        MogApplication app = (MogApplication) app();
        Preferences.setApiToken(app, "a-token");
        app.onCreate();
        // With the same stored version, the token survives.
        assertEquals("a-token", Preferences.getApiToken(app));
        // A different stored version makes the next onCreate clear the token and store the current
        // version.
        Preferences.put(app, "mogApiVersion", "0.1");
        app.onCreate();
        assertEquals("", Preferences.getApiToken(app));
        assertEquals(RestAdapterProxy.getApiVersion(), Preferences.get(app, "mogApiVersion"));
    }

    @Test
    public void splashOpensSearchAfterFiveTapsInItsCorner() {
        Activity loader = AppHost.launch();
        ImageView splash = loader.findViewById(R.id.splash_image_view);
        assertNotNull(splash.getDrawable());
        // Trace: four taps at (10,10), one at (300,300) outside the corner, then one more corner
        // tap. After the outside tap the count starts again, so this single tap must open nothing.
        for (int i = 0; i < 4; i++) {
            touch(splash, 10);
        }
        touch(splash, 300);
        touch(splash, 10);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Four more corner taps make five in a row since the outside tap, which opens Search.
        for (int i = 0; i < 4; i++) {
            touch(splash, 10);
        }
        assertEquals(Search.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carrierLicenceRefusalStopsTheStart() {
        Preferences.put(app(), "mogApiKeyOverride", "vcast");
        AppHost.launch();
        assertTrue(message(alert()).startsWith("You have not purchased this application"));
        // the test licence answer that a QA override asks for is refused as well
        Preferences.putInt(app(), "vcastLicenseQAOverride", 0);
        // The first alert is kept so the wait below can tell a new refusal from the old one still
        // on screen.
        AlertDialog first = alert();
        AppHost.launch();
        waitFor("the second refusal", () -> alert() != first);
        assertTrue(message(alert()).startsWith("You have not purchased this application"));
        // After a pause, no activity has started and no token is stored, so the refusal stopped
        // the start.
        AppHost.settle(500);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("", Preferences.getApiToken(app()));
    }

    @Test
    public void aStoredTokenOpensHomeOnceTheDatabaseIsMigrated() throws Exception {
        StubServer.start();
        // The token comes from the server's own auth endpoint, so the app starts with one the
        // server accepts.
        Preferences.setApiToken(app(), StartSteps.secondDevice("demo", "demo123"));
        AppHost.launch();
        Activity home = AppHost.next(StartSteps.WAIT);
        assertTrue(home instanceof HomePage);
        // Four rows in schema_migrations show that the start ran the migrations before home
        // opened.
        try (Cursor migrations = DBManager.getDB(app()).rawQuery("select version from schema_migrations", null)) {
            assertEquals(4, migrations.getCount());
        }
        // The search button shows here; the offline home checked below has none.
        assertTrue(home.findViewById(R.id.home_search_button).isShown());
    }

    @Test
    public void offlineWithATokenOpensTheOfflineHome() {
        Preferences.setApiToken(app(), "a-token");
        StartSteps.offline();
        AppHost.launch();
        AlertDialog prompt = alert();
        assertEquals(app().getString(R.string.text_offline_mode_no_network), message(prompt));
        // The negative button leads to the offline home and stores temporaryOfflineMode as "on".
        StartSteps.press(prompt, AlertDialog.BUTTON_NEGATIVE);
        Activity home = AppHost.next(StartSteps.WAIT);
        assertTrue(home instanceof HomePage);
        assertEquals("on", Preferences.get(app(), "temporaryOfflineMode"));
        assertTrue(home.findViewById(R.id.home_online_mode_button).isShown());
        // findViewById finds no search button on the offline home.
        assertNull(home.findViewById(R.id.home_search_button));
    }

    @Test
    public void offlineWithoutATokenSaysAConnectionIsRequired() {
        StartSteps.offline();
        AppHost.launch();
        // its OK button quits the app (System.exit): not pressed here
        assertEquals(app().getString(R.string.text_error_new_account_not_connected), message(alert()));
        // Nothing is started; the start ends at the alert.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void theServiceRestoresThePlayQueueFromTheDatabase() throws Exception {
        // The database is created and migrated before any launch so that play-queue rows can be
        // inserted.
        DBManager.initAndMigrateToLatestSchema(app(), app().getAssets());
        DBManager.addTracksToPlayQueue(Arrays.asList(track("100", "River Lights"), track("101", "Paper Boats")), 0);
        // Position "1" points at the second track, so the restored current track is "101", not
        // "100".
        Preferences.put(app(), "playQueuePosition", "1");
        StubServer.start();
        Preferences.setApiToken(app(), StartSteps.secondDevice("demo", "demo123"));
        AppHost.launch();
        AppHost.follow(HomePage.class, StartSteps.WAIT);
        MogService service = MogService.getInstance();
        // The play queue is polled for because it may not exist yet when HomePage opens.
        waitFor("the play queue", () -> service.getPlayQueueService() != null);
        PlayQueueService queue = service.getPlayQueueService();
        assertEquals(2, queue.getTracks().size());
        assertEquals("101", queue.getCurrentTrack().getTrackId());
        assertNotNull(service.getNotificationUtils());
        assertNotNull(service.getDownloadQueueManager());
        // Reference equality: the queue and the service share one player instance.
        assertTrue(queue.getMogMediaPlayer() == service.getMogMediaPlayer());
    }

    @Test
    @Config(application = ReportingTestMogApplication.class)
    public void aCrashInTheUsIsReportedThroughHockeySender() throws Exception {
        // Keeps the JVM's default handler so the finally block can put it back once ACRA has
        // installed its own.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Preferences.put(app(), "username", "demo");
        // Old report files are deleted first, so exactly one file afterwards belongs to this test.
        File reports = new File(System.getProperty("java.io.tmpdir"), "hockeyapp-reports");
        for (File old : reports.exists() ? reports.listFiles() : new File[0]) {
            old.delete();
        }
        Activity home;
        try {
            home = AppHost.launchSignedIn("demo", "demo123");
            // ACRA counts as switched on once its ErrorReporter is the default uncaught-exception
            // handler.
            waitFor("ACRA switched on", () -> Thread.getDefaultUncaughtExceptionHandler() == ErrorReporter.getInstance());
        } finally {
            // after a report ACRA ends the process, here the tests' JVM: its handler does not stay
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The stored country code "US" is the location the crash message below must carry.
        assertEquals("US", Preferences.get(app(), "country_code"));
        assertEquals("demo", ErrorReporter.getInstance().getCustomData("userName"));
        assertEquals("FALSE", ErrorReporter.getInstance().getCustomData("DEBUG"));
        Settings settings = HomeSettingsSteps.openSettings(home);
        RuntimeException crash = assertThrows(RuntimeException.class,
                () -> settings.findViewById(R.id.crashApp).performClick());
        // The exception is passed by hand because the default handler was put back.
        ErrorReporter.getInstance().handleException(crash); // what ACRA's handler does with it
        // reports.list() returns null until the directory exists, hence the null check.
        waitFor("the report", () -> reports.list() != null && reports.list().length == 1);
        CrashReportData report = new CrashReportData();
        try (InputStream in = new FileInputStream(reports.listFiles()[0])) {
            report.load(in);
        }
        assertTrue(report.getProperty(ReportField.STACK_TRACE).contains("Crash to test HockeyApp, current location: US"));
    }

    private static void touch(View view, float at) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. Using one
        // value for both x and y puts the touch on the diagonal: (10,10) in the corner, (300,300)
        // outside it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at, at, 0));
    }

    /**
     * Builds a Track with the given id and name and the same values for every other field, enough
     * to fill the play queue table.
     */
    private static Track track(String id, String name) {
        return new Track(id, name, "1", "The Lanterns", "10", "Lights on the River", null, null, 200, 1, 1, "album:10");
    }
}
