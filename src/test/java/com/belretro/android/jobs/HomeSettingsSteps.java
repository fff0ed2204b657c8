package com.belretro.android.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belretro.android.R;
import com.belretro.android.activity.BrowseCharts;
import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.activity.Settings;
import com.belretro.android.host.AppHost;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user and the phone do in the home, controls and settings job tests. */
final class HomeSettingsSteps {
    /**
     * Not a ConnectivityManager type; it stands for no active network.
     */
    static final int OFFLINE = -1;

    private HomeSettingsSteps() {
    }

    /** The phone's active network: a ConnectivityManager type (and mobile subtype), or OFFLINE. */
    static void network(int type, int subtype) {
        boolean up = activeNetwork(type, subtype);
        // The system tells the apps of the change.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
        // Runs the main looper so the app's receivers handle the broadcast before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's active network changes, and the system has not yet told the apps: whether it is up. */
    static boolean activeNetwork(int type, int subtype) {
        Application app = RuntimeEnvironment.getApplication();
        boolean up = type != OFFLINE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, up ? type : ConnectivityManager.TYPE_WIFI, subtype, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        return up;
    }

    /** Runs the main thread (letting workers answer) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // A fixed 20 s limit. The assertion below fails once it has passed without the condition
        // holding.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            AppHost.settle(50);
        }
    }

    /** One tap, or two taps in quick succession, on the view; then as long as a tap takes to be confirmed. */
    static void tap(View view, int taps) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            touch(view, time, time, MotionEvent.ACTION_DOWN);
            touch(view, time, time + 50, MotionEvent.ACTION_UP);
            // 150 ms between taps keeps two taps close enough to count as one double tap.
            time += 150;
        }
        // Idles 500 ms, as long as a lone tap takes to be confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void touch(View view, long down, long at, int action) {
        // Touches at (4, 4), inside the view. The event is recycled after it has been dispatched.
        MotionEvent event = MotionEvent.obtain(down, at, action, 4, 4, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Forgets the activities started so far. */
    static void drain() {
        // The loop has no body; it only empties the record of started activities.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The next activity the app asked for (not started here); null when none. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** On Wi-Fi, Home → Charts → "Play all": the chart's songs fill the queue and play; returns the play queue. */
    static PlayQueue playCharts(Activity home) {
        network(ConnectivityManager.TYPE_WIFI, 0);
        home.findViewById(R.id.home_charts_button).performClick();
        BrowseCharts charts = AppHost.follow(BrowseCharts.class, 10000);
        ListView songs = charts.findViewById(R.id.tracks_list_view);
        // More than one row means the chart's songs have arrived, not just a placeholder.
        waitFor("the chart's songs", () -> songs.getAdapter() != null && songs.getAdapter().getCount() > 1);
        charts.findViewById(R.id.playlist_page_play_all_songs_row).performClick();
        PlayQueue queue = AppHost.follow(PlayQueue.class, 10000);
        waitFor("playing", () -> queue.getMogMediaPlayer() != null && queue.getMogMediaPlayer().getIsPlaying());
        return queue;
    }

    /** The options menu, as the menu key shows it. */
    static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Fills the menu as the activity would for the menu key; nothing is shown.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The play bar's home button of the screen; returns the home page it opens. */
    static HomePage goHome(Activity activity) {
        activity.findViewById(R.id.playcontrol_home_button).performClick();
        HomePage home = AppHost.follow(HomePage.class, 10000);
        AppHost.settle(300);
        return home;
    }

    /** Settings from the options menu. */
    static Settings openSettings(Activity activity) {
        RoboMenu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            // Matches entries by title, and every matching entry is selected.
            if (activity.getString(R.string.action_settings).equals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
        Settings settings = AppHost.follow(Settings.class, 10000);
        AppHost.settle(300);
        return settings;
    }
}
