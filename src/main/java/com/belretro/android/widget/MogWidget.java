/*
 * Keeps one shared object that mirrors the media player's track, playing and loading state, and
 * redraws all placed widgets after each change. The broadcast callbacks onEnabled and onUpdate go
 * through useInstance, which always creates the shared object when it is missing; getInstance
 * creates it only when a widget is placed. becomeInstance seeds the state from the player and
 * registers as its listener. Each player callback sets a field and then calls updateWidgets.
 * onDisabled unregisters the object and drops it, and refreshPendingIntents lets a screen become
 * the app button's target.
 */
package com.belretro.android.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.belretro.android.R;
import com.belretro.android.activity.Loader;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.media.MogMediaPlayerListener;
import com.belretro.android.receiver.MediaPlayerCommandBroadcastReceiver;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.bindings.MogService;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Track;

/**
 * The home-screen widget: the current track, its artist and album, a play/pause button, a next
 * button and a button that opens the app on its last screen. The system makes a new provider
 * object for each broadcast, so one instance (getInstance) holds the state and draws every widget.
 */
public class MogWidget extends AppWidgetProvider implements MogMediaPlayerListener {
    /**
     * Written only under the class lock: in getInstance, useInstance and onDisabled directly, and
     * in becomeInstance through its callers.
     */
    private static MogWidget instance;

    /**
     * The application context, so the shared object never holds on to a screen.
     */
    private Context context;
    private Track track;
    private boolean playing;
    private boolean loading;
    /**
     * Null until a screen is passed to refreshPendingIntents; until then updateWidgets falls back
     * to starting Loader.
     */
    private Intent appIntent;

    /**
     * The widget instance, or null when no widget is on the home screen.
     */
    public static synchronized MogWidget getInstance() {
        if (instance == null) {
            Context appContext = CachedContentService.getValidAppContext();
            // Creating the object also registers it with the player, so it is skipped when no
            // widget ids exist, and the result stays null.
            if (appContext != null && getWidgetIds(appContext).length > 0) {
                new MogWidget().becomeInstance(appContext);
            }
        }
        return instance;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The provider object the system made only leads to the shared one; its own fields stay
        // unset.
        useInstance(context).updateWidgets();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        useInstance(context).updateWidgets();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        synchronized (MogWidget.class) {
            // Removing the listener before dropping the object stops player callbacks from
            // redrawing widgets that are gone. The object is cleared even when no player is
            // reachable.
            if (instance != null && MogService.getInstance() != null && MogService.getInstance().getMogMediaPlayer() != null) {
                MogService.getInstance().getMogMediaPlayer().removeMogMediaPlayerListener(instance);
            }
            instance = null;
        }
    }

    private static synchronized MogWidget useInstance(Context context) {
        if (instance == null) {
            new MogWidget().becomeInstance(context);
        }
        return instance;
    }

    /**
     * Takes the player's current state and listens to the player from now on.
     */
    private void becomeInstance(Context context) {
        this.context = context.getApplicationContext();
        instance = this;
        // With no service or player, track stays null and playing stays false, so the widget shows
        // the no-songs text until a player callback arrives.
        MogMediaPlayer player = MogService.getInstance() == null ? null : MogService.getInstance().getMogMediaPlayer();
        if (player != null) {
            track = player.getCurrentlyPlayingTrack();
            playing = player.getIsPlaying();
            player.addMogMediaPlayerListener(this);
        }
    }

    /**
     * The app button opens the given screen again (with the extras it was started with); the
     * play/pause and next buttons send the player commands.
     */
    public void refreshPendingIntents(Activity lastSavedActivity) {
        if (lastSavedActivity != null) {
            Intent intent = new Intent(context, lastSavedActivity.getClass());
            if (lastSavedActivity.getIntent() != null) {
                intent.replaceExtras(lastSavedActivity.getIntent());
            }
            // NEW_TASK is needed because the stored context is the application context, not an
            // activity. REORDER_TO_FRONT brings an existing instance of that screen forward
            // instead of stacking a copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            appIntent = intent;
        }
        updateWidgets();
    }

    public void onPrepared() {
        loading = false;
        updateWidgets();
    }

    public void onPreparingTrack(Track track) {
        this.track = track;
        loading = true;
        updateWidgets();
    }

    public void onLoadingRadioTracks() {
        loading = true;
        updateWidgets();
    }

    public void onFinishedLoadingRadioTracks() {
        loading = false;
        updateWidgets();
    }

    public void onBufferingUpdate(Track track, int currentBufferPercentage) {
    }

    public void onFinishedPlaying(Track track) {
        playing = false;
        updateWidgets();
    }

    public void onStartedPlaying(Track track) {
        this.track = track;
        playing = true;
        loading = false;
        updateWidgets();
    }

    public void onPausedPlaying(Track track) {
        // A null track keeps the last known one on the widget.
        if (track != null) {
            this.track = track;
        }
        playing = false;
        updateWidgets();
    }

    /**
     * Synchronized, so two callers never interleave reading track, playing and loading while
     * building the views.
     */
    private synchronized void updateWidgets() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // With no track, the artist line shows the offline text when either offline preference is
        // set. For example, forced offline with no track shows the no-songs text over the offline
        // text.
        if (track == null) {
            views.setTextViewText(R.id.track_name, context.getString(R.string.widget_no_songs));
            views.setTextViewText(R.id.artist_name, Preferences.forceOfflineMode(context) || Preferences.temporaryOfflineMode(context)
                    ? context.getString(R.string.widget_offline_mode) : "");
            views.setTextViewText(R.id.album_name, "");
        } else {
            views.setTextViewText(R.id.track_name, track.getTrackName());
            views.setTextViewText(R.id.artist_name, track.getArtistName());
            // Loading is set by onPreparingTrack or onLoadingRadioTracks and cleared by
            // onPrepared, onStartedPlaying or onFinishedLoadingRadioTracks. While it is set, the
            // album line shows the loading text.
            views.setTextViewText(R.id.album_name, loading ? context.getString(R.string.widget_loading) : track.getAlbumName());
        }
        views.setImageViewResource(R.id.widget_playpause_button, playing ? R.drawable.widget_pause_button : R.drawable.widget_play_button);

        // Each command goes as a broadcast to MediaPlayerCommandBroadcastReceiver, with request
        // code 0 for play/pause and 1 for next.
        views.setOnClickPendingIntent(R.id.widget_playpause_button, commandIntent(MogMediaPlayer.PLAY_OR_PAUSE_ACTION, 0));
        views.setOnClickPendingIntent(R.id.widget_forward_button, commandIntent(MogMediaPlayer.NEXT_TRACK_ACTION, 1));
        Intent intent = appIntent != null ? appIntent : new Intent(context, Loader.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so a newer
        // screen's extras take effect.
        views.setOnClickPendingIntent(R.id.widget_mog_button, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // One RemoteViews is applied to every widget id, so all placed widgets show the same
        // state.
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetIds(context), views);
    }

    private PendingIntent commandIntent(String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setClass(context, MediaPlayerCommandBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Gives an empty array when no widget is placed, which is how getInstance decides whether to
     * build the object.
     */
    private static int[] getWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MogWidget.class));
    }
}
