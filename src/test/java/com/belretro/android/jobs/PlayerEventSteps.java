package com.belretro.android.jobs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.GenericResultListActivity;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.host.AppHost;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.bindings.MogService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

import static com.belretro.android.jobs.HomeSettingsSteps.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** What a listener does in the radio, player-event, notification, widget and rating job tests. */
final class PlayerEventSteps {
    /**
     * Only static helpers; never instantiated.
     */
    private PlayerEventSteps() {
    }

    /** Opens the new release at the index from the home page and waits until its page has loaded. */
    static AlbumPage openNewRelease(Activity home, int index) {
        home.findViewById(R.id.home_new_releases_button).performClick();
        GenericResultListActivity list = AppHost.follow(GenericResultListActivity.class, 20000);
        ListView releases = list.findViewById(R.id.result_list_list_view);
        // The list fills in after a load, so wait until it has a row at the index; clicking
        // earlier would find no row.
        waitFor("the new releases", () -> releases.getCount() > index);
        releases.performItemClick(null, index, index);
        AlbumPage album = AppHost.follow(AlbumPage.class, 20000);
        // The Play button gets its click listener only once the album has loaded, so a click
        // before then does nothing.
        waitFor("the album", () -> album.findViewById(R.id.play_album_button).hasOnClickListeners());
        return album;
    }

    /** Plays the album with its Play button; returns the play queue that opens. */
    static PlayQueue play(AlbumPage album) {
        album.findViewById(R.id.play_album_button).performClick();
        PlayQueue playQueue = AppHost.follow(PlayQueue.class, 20000);
        // Wait until the song is playing and no longer loading, so the queue and player state can
        // be read.
        waitFor("the first song to play", () -> player().getIsPlaying() && !player().isLoadingCurentTrack());
        // Gives the thread that started the song time to finish.
        AppHost.settle(200);
        return playQueue;
    }

    /** Signs in as demo and plays the new release at the index. */
    static PlayQueue playNewRelease(int index) throws Exception {
        return play(openNewRelease(AppHost.launchSignedIn("demo", "demo123"), index));
    }

    static MogMediaPlayer player() {
        return MogService.getInstance().getMogMediaPlayer();
    }

    static PlayQueueService queue() {
        return MogService.getInstance().getPlayQueueService();
    }

    /** Lets the phone's clock run on (the player's position moves; a song reaching its end completes). */
    static void elapse(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due on
        // the way.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The views of the type in the view's tree. */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // Depth first, the view itself before its children; for a view that is not a ViewGroup the
        // loop never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
