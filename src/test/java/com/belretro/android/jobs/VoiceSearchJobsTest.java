package com.belretro.android.jobs;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;

import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.activity.WebViewActivity;
import com.belretro.android.host.AppHost;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.bindings.MogService;
import com.belretro.android.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** "play from search" as another app (a voice assistant) sends it to MediaPlayerCommandBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchJobsTest {

    private static void say(String query) {
        // The literal is the platform's MEDIA_PLAY_FROM_SEARCH action.
        Intent intent = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH");
        intent.putExtra(SearchManager.QUERY, query);
        // Sent as a broadcast, so it reaches the receiver and does not start an activity.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The first song the query finds is queued and plays, and the play queue opens. */
    @Test
    public void spokenQueryPlaysTheSongItFinds() throws Exception {
        AppHost.launchSignedIn("demo", "demo123");
        // The lowercase query still finds "Slow Tram", so matching ignores case.
        say("slow tram");
        assertEquals("Slow Tram", Steps.playing());
    }

    /** A query naming an artist exactly starts that artist's radio. */
    @Test
    public void spokenArtistNameStartsItsRadio() throws Exception {
        AppHost.launchSignedIn("demo", "demo123");
        say("Mira Solano");
        assertTrue(AppHost.follow(PlayQueue.class, 10000).getIntent().getBooleanExtra("artistRadio", false));
        // Gives the radio time to load its songs and start playing before the checks.
        AppHost.settle(3000);
        PlayQueueService service = MogService.getInstance().getPlayQueueService();
        assertTrue(service.isInRadioMode());
        assertEquals("3", service.getArtistIdForRadio());
        assertTrue(MogService.getInstance().getMogMediaPlayer().getIsPlaying());
    }

    /** A query that arrives before sign-in is kept, and HomePage replays it once the user has signed in. */
    @Test
    public void queryKeptBeforeSignInIsReplayedByHomePage() throws Exception {
        AppHost.launch();
        Activity web = AppHost.follow(WebViewActivity.class, 30000);
        say("slow tram");
        AppHost.settle(300);
        // While the sign-in page is shown, the query is only stored.
        assertEquals("slow tram", Preferences.get(web, "voiceSearchQuery"));
        AppHost.signIn(web, "demo", "demo123");
        AppHost.follow(HomePage.class, 30000);
        assertEquals("Slow Tram", Steps.playing());
        // Cleared after the replay, so a later HomePage does not play it again.
        assertEquals("", Preferences.get(web, "voiceSearchQuery"));
    }
}
