package com.belretro.android.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.host.AppHost;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.service.PlayQueueService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a listener does in the playback tests, and what the phone's media player shows of it. */
final class PlaySteps {
    private PlaySteps() {
    }

    /** The phone's media players the app has made since the sign-in. */
    static final List<MediaPlayer> created = new CopyOnWriteArrayList<>();

    /** Signs in as demo. */
    static Activity signIn() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        // Hooks are set after the launch, so that created and prepared() count from the sign-in
        // on.
        songsLastAsLong();
        return home;
    }

    /** The stand-in media player plays each song as long as the catalogue says it lasts. */
    static void songsLastAsLong() {
        // A zero prepare time undoes any delay set by songsPrepareIn.
        songsPrepareIn(0);
        // Cleared before the listener is set, so players from earlier runs do not count.
        created.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
    }

    /** Each song takes the phone's player this long (on the main thread's clock) to get ready. */
    static void songsPrepareIn(int millis) {
        // Duration in ms comes from the track the app plays when the player asks: a 193-second
        // song lasts 193000 ms. This throws if no track is current.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                player().getCurrentlyPlayingTrack().getDuration() * 1000, millis));
    }

    /** Home, New Releases, the first album ("Second Spring": songs 120, 121, 122). */
    static AlbumPage openNewRelease(Activity home) {
        // Index 0 is the first album.
        return PlayerEventSteps.openNewRelease(home, 0);
    }

    /** Taps "Play album" and waits for the queue screen and the first song to play. */
    static PlayQueue playAlbum(AlbumPage album) {
        album.findViewById(R.id.play_album_button).performClick();
        PlayQueue queue = AppHost.follow(PlayQueue.class, 20000);
        waitForPlaying("120");
        return queue;
    }

    static PlayQueue playNewRelease() throws Exception {
        return playAlbum(openNewRelease(signIn()));
    }

    /** How many songs the app has handed to the phone's media player since the sign-in. */
    static int prepared() {
        int n = 0;
        for (MediaPlayer p : created) {
            // A player counts only once it has a data source, so players never handed a song are
            // left out.
            n += shadowOf(p).getDataSource() != null ? 1 : 0;
        }
        return n;
    }

    static MogMediaPlayer player() {
        return MogMediaPlayer.getInstance();
    }

    static PlayQueueService queue() {
        return PlayQueueService.getInstance();
    }

    /** The phone's media player that the app plays through now. */
    static MediaPlayer mediaPlayer() {
        // Read from the field mediaPlayer by reflection, so renaming that field breaks these
        // tests.
        return ReflectionHelpers.getField(player(), "mediaPlayer");
    }

    static ShadowMediaPlayer media() {
        return shadowOf(mediaPlayer());
    }

    static String source() {
        // The data source keeps its URL string in the field dataSource.
        return ReflectionHelpers.getField(media().getDataSource(), "dataSource");
    }

    static void waitForPlaying(String trackId) {
        // A song counts as playing only when the app's flag, its current track and the shadow's
        // STARTED state all agree.
        waitFor(() -> player().getIsPlaying() && player().getCurrentlyPlayingTrack() != null
                && trackId.equals(player().getCurrentlyPlayingTrack().getTrackId())
                && media().getState() == ShadowMediaPlayer.State.STARTED, 20000);
    }

    /** Lets the song play on for a while (the main thread's clock moves on). */
    static void play(long millis) {
        // Runs everything that falls due within millis on the main looper's clock, then settles
        // 200 ms more.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        AppHost.settle(200);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        // The deadline is on the wall clock. The condition is checked first, so a condition that
        // is already true passes even with a zero wait.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.settle(50);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** "mm:ss" as seconds. */
    static int seconds(String mmss) {
        String[] parts = mmss.split(":");
        // "01:05" gives 65. A string without a colon throws.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** One or two quick taps, then the wait after which a lone tap counts. */
    static void tap(View v, int taps) {
        long t = SystemClock.uptimeMillis();
        // Taps start at the current uptime, 100 ms apart, each held for 50 ms.
        for (int i = 0; i < taps; i++, t += 100) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppHost.settle(200);
    }

    /** Picks the entry with the given text in the action sheet on screen. */
    static void choose(Activity activity, int entry) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView items = AppHost.find(sheet.getWindow().getDecorView(), ListView.class);
        String wanted = activity.getString(entry);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The adapter's items must be strings equal to the resource text.
            if (wanted.equals(items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
                AppHost.settle(300);
                return;
            }
        }
        throw new AssertionError("no entry " + wanted);
    }

    /** Opens the screen's options menu and picks the item with the given title. */
    static void menu(Activity activity, int title) {
        RoboMenu menu = new RoboMenu(activity);
        // A fresh menu is built by onCreateOptionsMenu alone, so onPrepareOptionsMenu is never
        // called here.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals is used because the title is a CharSequence.
            if (activity.getString(title).contentEquals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                AppHost.settle(200);
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }
}
