package com.belretro.android.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.belretro.android.R;
import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.WebViewActivity;
import com.belretro.android.host.AppHost;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.ContextIndependentAlerter;
import com.belretro.android.util.MogApiErrorUtils;
import com.belretro.android.util.Preferences;
import com.belretro.api.net.ApiException;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

import static com.belretro.android.jobs.StartSteps.alert;
import static com.belretro.android.jobs.StartSteps.app;
import static com.belretro.android.jobs.StartSteps.message;
import static com.belretro.android.jobs.StartSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web sign-in, Facebook sign-in, server error reactions, subscription lapsed, stream contention. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    @Test
    public void signsInOnTheServersPageAndOpensHome() throws Exception {
        AppHost.launch();
        WebViewActivity web = AppHost.follow(WebViewActivity.class, StartSteps.WAIT);
        // With no stored username the sign-in address carries an empty login parameter.
        assertEquals("https://localhost/signin?login=", web.getIntent().getStringExtra("url"));
        String link = AppHost.signIn(web, "demo", "demo123");
        Activity home = AppHost.follow(HomePage.class, StartSteps.WAIT);
        assertEquals("demo", Preferences.get(app(), "username"));
        // The link the sign-in page produced carries the same api token the app then stored.
        assertTrue(link.contains("api_token=" + Preferences.getApiToken(app())));
        // A successful sign-in closes the web page as well as opening home.
        assertTrue(web.isFinishing());
        assertTrue(home.findViewById(R.id.home_search_button).isShown());
    }

    /** A phone's WebView, which refuses calls from any thread but the main one. */
    @Implements(WebView.class)
    public static class MainThreadWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            // Compares the calling thread's looper with the main looper; any other thread,
            // including one with no looper, throws.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
            }
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = MainThreadWebView.class)
    public void theSignInPageLoadsOnTheMainThread() throws Exception {
        AppHost.launch();
        WebViewActivity web = AppHost.follow(WebViewActivity.class, StartSteps.WAIT);
        // Gives the page time to start loading, so a loadUrl call made off the main thread would
        // throw before the URL is checked.
        AppHost.settle(500);
        WebView view = AppHost.find(web.getWindow().getDecorView(), WebView.class);
        assertEquals("https://localhost/signin?login=", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aSignInLinkWithoutATokenKeepsTheSignInPage() throws Exception {
        AppHost.launch();
        WebViewActivity web = AppHost.follow(WebViewActivity.class, StartSteps.WAIT);
        WebView view = AppHost.find(web.getWindow().getDecorView(), WebView.class);
        // true means the app took the link itself; with an empty api_token it keeps the sign-in
        // page open and stores nothing.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mog://login?api_token=&login=demo"));
        AppHost.settle(300);
        assertFalse(web.isFinishing());
        assertEquals("", Preferences.getApiToken(app()));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        AppHost.launch();
        WebViewActivity web = AppHost.follow(WebViewActivity.class, StartSteps.WAIT);
        // A wrong password yields no link from the page, and no activity is started.
        assertNull(AppHost.signIn(web, "demo", "demo124"));
        AppHost.settle(500);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(web.isFinishing());
        assertEquals("", Preferences.getApiToken(app()));
    }

    @Test
    public void aPageThatDoesNotLoadEndsInAConnectionAlert() throws Exception {
        AppHost.launch();
        WebViewActivity web = AppHost.follow(WebViewActivity.class, StartSteps.WAIT);
        // the page-load time-out task that the activity's timer runs after 120 s
        Constructor<?> task = Class.forName(WebViewActivity.class.getName() + "$URLTimeoutTask")
                .getDeclaredConstructor(WebViewActivity.class, int.class);
        task.setAccessible(true);
        ((TimerTask) task.newInstance(web, 1)).run();
        AlertDialog timeout = alert();
        assertEquals(app().getString(R.string.text_problems_with_connection), message(timeout));
        StartSteps.press(timeout, AlertDialog.BUTTON_POSITIVE);
        // Accepting the connection alert also closes the web page.
        assertTrue(web.isFinishing());
    }

    @Test
    public void facebookSignInGivesTheTokenOfTheLinkedUser() throws Exception {
        facebook();
        AppHost.follow(HomePage.class, StartSteps.WAIT);
        assertEquals("demo", Preferences.get(app(), "username"));
        assertFalse(Preferences.getApiToken(app()).isEmpty());
        // The Facebook access token is kept in its own shared preferences file, apart from the
        // app's api token.
        assertEquals("fb-demo-token", app().getSharedPreferences("facebook-session", 0).getString("access_token", null));
    }

    @Test
    public void aFacebookAccountLinkedToNoUserIsRefused() throws Exception {
        // System properties outlive a test within the JVM, so the finally block clears this one
        // even if an assertion fails.
        System.setProperty("facebook.stub.token", "fb-stranger");
        try {
            facebook();
            assertEquals("This Facebook account is not linked to a user.", message(alert()));
            assertNull(shadowOf(app()).getNextStartedActivity());
            assertEquals("", Preferences.getApiToken(app()));
        } finally {
            System.clearProperty("facebook.stub.token");
        }
    }

    @Test
    public void anUnknownTokenLeadsBackToTheSignInPage() throws Exception {
        // Started by hand here because the app is seeded with a token and username instead of
        // being signed in through launchSignedIn.
        StubServer.start();
        Preferences.setApiToken(app(), "0123456789abcdef");
        Preferences.put(app(), "username", "demo");
        AppHost.launch();
        // Playing makes a request with the unknown token, which is what sends the app back to
        // sign-in.
        StartSteps.playNewRelease(AppHost.follow(HomePage.class, StartSteps.WAIT));
        WebViewActivity web = AppHost.follow(WebViewActivity.class, StartSteps.WAIT);
        // The login parameter is filled from the stored username, while the token itself has been
        // cleared.
        assertEquals("https://localhost/signin?login=demo", web.getIntent().getStringExtra("url"));
        assertEquals("", Preferences.getApiToken(app()));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheSongPlays() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        // Recorded before the server expires tokens, so a later expiration value proves the token
        // was renewed.
        long expiration = Preferences.getApiTokenExpiration(app());
        StubServer.expireTokens();
        StartSteps.playNewRelease(home);
        waitFor("the renewed token", () -> Preferences.getApiTokenExpiration(app()) > expiration);
        waitFor("the song", () -> MogMediaPlayer.getInstance().getIsPlaying());
    }

    @Test
    public void anUpgradeRequiredOffersTheServersPage() throws Exception {
        AppHost.launchSignedIn("demo", "demo123");
        // The last argument is the URL that the positive button opens, checked below as the web
        // page's url extra.
        RestAdapterProxy.handleApiError(new ApiException(10012, "CLIENT_UPGRADE_REQUIRED", "Please update the app.",
                null, "https://localhost/upgrade"));
        AlertDialog prompt = alert();
        assertEquals("Please update the app.", message(prompt));
        StartSteps.press(prompt, AlertDialog.BUTTON_POSITIVE);
        WebViewActivity web = AppHost.follow(WebViewActivity.class, StartSteps.WAIT);
        assertEquals("https://localhost/upgrade", web.getIntent().getStringExtra("url"));
    }

    @Test
    public void aLapsedSubscriptionStopsPlaybackAndOpensTheAccountPage() throws Exception {
        // The "bob" account leads to the lapsed-subscription path once playback starts.
        StartSteps.playNewRelease(AppHost.launchSignedIn("bob", "bob123"));
        WebViewActivity web = AppHost.follow(WebViewActivity.class, StartSteps.WAIT);
        assertEquals("https://localhost/account?login=bob", web.getIntent().getStringExtra("url"));
        // A lapse is recorded in preferences, downloads are turned off and the player stops.
        assertEquals("true", Preferences.get(app(), "subscriptionPastDue"));
        assertFalse(Preferences.allowedToDownload(app()));
        assertFalse(MogMediaPlayer.getInstance().getIsPlaying());
    }

    @Test
    public void beforeThePlayerRunsAFailedRenewalIsToldAndACarrierLapseWaitsForAScreen() {
        // No server runs, so the token cannot be renewed and the failure must be reported.
        StubServer.stop();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A saved activity gives the first alert a screen to appear on.
        CachedContentService.setLastSavedActivity(screen);
        RestAdapterProxy.handleApiError(new ApiException(10013, "TOKEN_EXPIRED", "Please renew.", null, null));
        waitFor("the alert", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("MOG could not authenticate")));

        // Clearing the saved activity and setting only the startup context leaves no screen, so
        // the subscription lapse for an isVcastClient user cannot be shown at once.
        CachedContentService.setLastSavedActivity(null);
        CachedContentService.setUnsetStartupAppContext(app());
        Preferences.put(app(), "isVcastClient", "true");
        MogApiErrorUtils.getGenericApiErrorHandler(new ApiException(10103, "SUBSCRIPTION_PAST_DUE",
                "Your subscription is past due.", null, null)).run();
        // With no screen the alert is kept as a background alert, to be shown once a screen
        // exists.
        assertTrue(ContextIndependentAlerter.hasBackgroundAlert());
    }

    @Test
    public void resumeTakesTheStreamBackFromTheOtherDevice() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        String otherDevice = StartSteps.secondDevice("demo", "demo123");
        StartSteps.playNewRelease(home);
        waitFor("the first song", () -> MogMediaPlayer.getInstance().getIsPlaying());
        String first = PlayQueueService.getInstance().getCurrentTrack().getTrackId();
        // A location in the response shows the other device now holds the stream.
        assertTrue(StartSteps.stream(otherDevice, true).contains("\"location\""));
        // the song ends; the next one finds the stream in use on the other device
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog contention = alert();
        assertEquals("Your account is playing music on another device.", message(contention));
        StartSteps.press(contention, AlertDialog.BUTTON_POSITIVE);
        waitFor("the next song", () -> MogMediaPlayer.getInstance().getIsPlaying()
                && !first.equals(PlayQueueService.getInstance().getCurrentTrack().getTrackId()));
        // Once the stream has been taken back, the other device's stream request answers with
        // 10200.
        assertTrue(StartSteps.stream(otherDevice, false).contains("10200"));
    }

    @Test
    public void withoutThePromptTheStreamIsTakenAtOnce() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        String otherDevice = StartSteps.secondDevice("demo", "demo123");
        // Here the other device holds the stream before playback begins.
        assertTrue(StartSteps.stream(otherDevice, true).contains("\"location\""));
        StartSteps.playNewRelease(home);
        waitFor("the first song", () -> MogMediaPlayer.getInstance().getIsPlaying());
        // No alert is shown; the stream is taken at once, which the other device's next request
        // confirms.
        assertNull(StartSteps.shownAlert());
        assertTrue(StartSteps.stream(otherDevice, false).contains("10200"));
    }

    /** On the sign-in page a mog://facebook link is followed: handed to the page's WebViewClient as a tap does. */
    private static void facebook() throws Exception {
        AppHost.launch();
        WebViewActivity web = AppHost.follow(WebViewActivity.class, StartSteps.WAIT);
        WebView view = AppHost.find(web.getWindow().getDecorView(), WebView.class);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mog://facebook");
        // Gives the Facebook sign-in time to run before the caller checks its outcome.
        AppHost.settle(500);
    }
}
