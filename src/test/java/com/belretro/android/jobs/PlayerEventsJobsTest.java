/*
 * Drives the running player from outside the screens and checks the effect through MogService's
 * player and queue. The inputs are broadcasts of MogMediaPlayer actions, media-key intents
 * addressed to MediaPlayerCommandBroadcastReceiver, direct calls on the audio-focus listener and
 * shadowed phone call states. The play-report tests reach the player's report timer by reflection
 * and check the pings the stub server records. Before each test every song is given 180 s and no
 * prepare delay. After each test the media host's plain http side is turned back on and the server
 * is stopped.
 */
package com.belretro.android.jobs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.belretro.android.host.AppHost;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.receiver.MediaPlayerCommandBroadcastReceiver;
import com.belretro.android.service.bindings.MogService;
import com.belretro.api.model.Track;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.belretro.android.jobs.HomeSettingsSteps.waitFor;
import static com.belretro.android.jobs.PlayerEventSteps.elapse;
import static com.belretro.android.jobs.PlayerEventSteps.player;
import static com.belretro.android.jobs.PlayerEventSteps.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** Media buttons and player actions, audio focus and calls, playback info, play reports. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEventsJobsTest {
    /**
     * The broadcasts in these tests are sent through this application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void songsLastThreeMinutes() {
        // 180,000 ms per song and no prepare delay, so songs start at once and never end within
        // the short elapses used here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    @After
    public void stopServer() throws Exception {
        // Undoes mediaHost(false) from the https test so it cannot affect later tests.
        Jobs.mediaHost(true);
        StubServer.stop();
    }

    /**
     * Returns the queue's own Track object, which the identity check in waitForPlaying relies on.
     */
    private Track song(int index) {
        return queue().getTracks().get(index);
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Runs the receivers, which only deliver once the main looper is idled.
        ShadowLooper.idleMainLooper();
    }

    /** A headset or media key, as the system hands it to the receiver that BaseActivity registered. */
    private void press(int keyCode, int keyAction) {
        // Addressing the receiver by component imitates the system delivering a media key to it.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, MediaPlayerCommandBroadcastReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, keyCode)));
        ShadowLooper.idleMainLooper();
    }

    private void waitForPlaying(Track song) {
        // Compares with ==, so the song must be the same instance the queue holds and not an equal
        // copy.
        waitFor("playing " + song.getTrackName(), () -> player().getIsPlaying()
                && player().getCurrentlyPlayingTrack() == song && !player().isLoadingCurentTrack());
        AppHost.settle(200); // the starting thread finishes
    }

    @Test
    public void mediaButtonsAndPlayerActionsDriveThePlayer() throws Exception {
        PlayerEventSteps.playNewRelease(1); // Sunday Colours, 4 songs

        send(MogMediaPlayer.PLAY_OR_PAUSE_ACTION);
        waitFor("the pause", () -> !player().getIsPlaying());
        send(MogMediaPlayer.PLAY_OR_PAUSE_ACTION);
        waitForPlaying(song(0));
        send(MogMediaPlayer.NEXT_TRACK_ACTION);
        waitForPlaying(song(1));
        send(MogMediaPlayer.PREV_TRACK_ACTION); // within its first 5 seconds: the song before
        waitForPlaying(song(0));

        // Only ACTION_DOWN key events act; the ACTION_UP case is checked in the next test.
        press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN);
        waitForPlaying(song(1));
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN);
        waitForPlaying(song(0));
        // The headset hook toggles play and pause like the play/pause key.
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
        waitFor("the pause", () -> !player().getIsPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        waitForPlaying(song(0));
    }

    @Test
    public void commandsWaitForThePlayerPreviousRestartsAfterFiveSecondsAndAKeyReleaseDoesNothing() throws Exception {
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN); // the app's player is not running yet
        // The key press does not create the service; with no player running, nothing happens.
        assertEquals(null, MogService.getInstance());

        PlayerEventSteps.playNewRelease(1);
        send(MogMediaPlayer.NEXT_TRACK_ACTION);
        waitForPlaying(song(1));

        // After 5 s of play, previous restarts the current song at position 0 instead of going to
        // the song before.
        elapse(5000);
        assertTrue(player().getCurrentPosition() >= 5000);
        send(MogMediaPlayer.PREV_TRACK_ACTION);
        assertEquals(0, player().getCurrentPosition());
        assertEquals(song(1), player().getCurrentlyPlayingTrack());

        // A key release alone changes nothing: the same song keeps playing.
        press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP);
        AppHost.settle(500);
        assertEquals(song(1), player().getCurrentlyPlayingTrack());
        assertTrue(player().getIsPlaying());
    }

    @Test
    public void aPhoneCallOrAnotherAppsSoundInterruptsThePlayerForAWhile() throws Exception {
        PlayerEventSteps.playNewRelease(1);
        AudioManager audio = queue().getAudioManager();
        // Starts from volume 15 so the ducked level and its restoration can be told apart.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); // e.g. a navigation prompt
        // Ducking lowers the music stream to 1 but keeps playing; regaining focus restores the
        // earlier 15.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(player().getIsPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // A ringing phone pauses playback at once.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player().getIsPlaying());
        // Through off-hook and back to idle, playback resumes after the call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player().getIsPlaying());
    }

    @Test
    public void losingAudioFocusForGoodPausesAndACallDoesNotResumeAPausedSong() throws Exception {
        PlayerEventSteps.playNewRelease(1);
        AudioManager audio = queue().getAudioManager();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // another player took over
        assertFalse(player().getIsPlaying());
        // Regaining focus after a permanent loss does not resume playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player().getIsPlaying());

        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // The call ends with idle, but a song that was paused before the call stays paused.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(player().getIsPlaying());
    }

    @Test
    public void eachSongAndEachRequestIsAnnouncedWithTheAlbumIds() throws Exception {
        PlayerEventSteps.playNewRelease(1); // Sunday Colours (album 13), 4 songs
        List<Intent> announced = new ArrayList<>(); // as a live wallpaper listens
        // The receiver listens for the album-id broadcast that the player sends.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter(MogMediaPlayer.PLAY_ALBUM_IDS_INTENT_ACTION));

        send(MogMediaPlayer.NEXT_TRACK_ACTION);
        waitForPlaying(song(1));
        // One announcement is sent when the next song starts.
        assertEquals(1, announced.size());
        // An explicit request produces one more announcement.
        send(MogMediaPlayer.ANNOUNCE_PLAYBACK_INFO);
        assertEquals(2, announced.size());
        Intent info = announced.get(1);
        // All songs are on album 13, so the last, current and next ids all match.
        assertEquals("13", info.getStringExtra("lastPlayedAlbumId"));
        assertEquals("13", info.getStringExtra("currentlyPlayingAlbumId"));
        assertEquals("13", info.getStringExtra("nextInQueueAlbumId"));

        send(MogMediaPlayer.PREV_TRACK_ACTION);
        waitForPlaying(song(0));
        send(MogMediaPlayer.PREV_TRACK_ACTION); // from the first song back round to the last
        waitForPlaying(song(3));
        assertFalse(announced.get(announced.size() - 1).hasExtra("nextInQueueAlbumId")); // nothing after it
    }

    /** The player's play clock reads the seconds given; then its once-a-second report check runs. */
    private static void playedFor(int seconds) throws Exception {
        // playbackStartedTime is a static field of the nested keeper class, so it is set with a
        // null target.
        Class<?> keeper = Class.forName(MogMediaPlayer.class.getName() + "$ReportPlayTimeKeeper");
        Field started = keeper.getDeclaredField("playbackStartedTime");
        started.setAccessible(true);
        // Backdates the start by the given seconds; the 1000L keeps the product in long.
        started.set(null, new Date(System.currentTimeMillis() - seconds * 1000L));
        // Runs the player's report TimerTask directly instead of waiting for its schedule.
        Field check = MogMediaPlayer.class.getDeclaredField("reportPlayThread");
        check.setAccessible(true);
        ((TimerTask) check.get(player())).run();
    }

    @Test
    public void aStreamedSongPlayedPast32SecondsIsReported() throws Exception {
        PlayerEventSteps.playNewRelease(1);

        // 31 s of play sends no report, while 33 s below sends one, so the threshold lies between
        // the two.
        playedFor(31);
        assertTrue(StubServer.PINGS.isEmpty());
        playedFor(33);

        assertEquals(1, StubServer.PINGS.size());
        // The ping names the user, song 0's id "110", and the song's context.
        assertEquals(new StubServer.Ping("demo", "110", song(0).getContext()), StubServer.PINGS.get(0));
    }

    @Test
    public void thePlayReportCarryingTheTokenGoesOverHttps() throws Exception {
        PlayerEventSteps.playNewRelease(1);
        Jobs.mediaHost(false); // the server's plain http side stops answering

        // The report is expected to arrive even though plain http no longer answers.
        playedFor(33);

        assertEquals(1, StubServer.PINGS.size());
    }
}
