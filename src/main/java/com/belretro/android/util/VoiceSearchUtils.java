package com.belretro.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belretro.android.activity.Loader;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.service.bindings.MogService;
import com.belretro.api.model.Artist;
import com.belretro.api.model.PaginationResultInfo;
import com.belretro.api.model.Track;

import java.util.List;

/**
 * Carries out a spoken "listen to <query>".
 */
public class VoiceSearchUtils {
    private static final String TAG = "VoiceSearchUtils";

    /**
     * When the app is not ready (no service, no play queue or no login), the query is kept in the
     * "voiceSearchQuery" preference for HomePage to replay, and the app is started unless the
     * caller is already one of its screens. Otherwise, off the calling thread: an artist named
     * exactly as the query gets that artist's radio, else the first matching track is played,
     * else the first matching artist's radio; then the play queue opens.
     */
    public static void executeListenToQuery(final Context context, final String query) {
        // A null or empty query does nothing, and is not stored for later either.
        if (query == null || query.length() == 0) {
            return;
        }
        MogService service = MogService.getInstance();
        // An empty api token stands for "not logged in" here.
        if (service == null || service.getPlayQueueService() == null || Preferences.getApiToken(context).length() == 0) {
            Preferences.put(context, Preferences.VOICE_SEARCH_QUERY, query);
            // An Activity caller is already on screen. From any other context, starting Loader
            // needs FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                Intent intent = new Intent(context, Loader.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return;
        }
        // Offline, the query is dropped rather than stored for replay.
        if (!ConnectivityUtils.isConnected(context) || Preferences.forceOfflineMode(context)
                || Preferences.temporaryOfflineMode(context)) {
            Log.i(TAG, "Offline, not searching for: " + query);
            return;
        }
        // Taken once here, so the worker thread uses this play queue service throughout.
        final PlayQueueService playQueueService = service.getPlayQueueService();
        // The searches are network calls, so they run on a new thread, and the play queue screen
        // is also started from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Artist> artists = RestAdapterProxy.searchArtists(query, 0, new PaginationResultInfo());
                if (artists != null) {
                    for (Artist artist : artists) {
                        // An exact name match, ignoring case, wins over any track; an artist with
                        // a null name never matches.
                        if (query.equalsIgnoreCase(artist.getArtistName())) {
                            startRadio(context, playQueueService, artist);
                            return;
                        }
                    }
                }
                List<Track> tracks = RestAdapterProxy.searchTracks(query, 0, new PaginationResultInfo());
                if (tracks != null && !tracks.isEmpty()) {
                    Track track = tracks.get(0);
                    CachedContentService.addTrackToCache(track);
                    playQueueService.addTrackToQueue(track);
                    // Set before the screen is opened, so the flag is already in place when
                    // PlayQueue starts.
                    PlayQueue.alreadyStartingPlayback = true;
                    openPlayQueue(context, new Intent(context, PlayQueue.class));
                } else if (artists != null && !artists.isEmpty()) {
                    startRadio(context, playQueueService, artists.get(0));
                } else {
                    Log.i(TAG, "Nothing found to play for: " + query);
                }
            }
        }).start();
    }

    private static void startRadio(Context context, PlayQueueService playQueueService, Artist artist) {
        // The slider goes back to 0 before the radio starts.
        playQueueService.setArtistRadioSliderValue(0);
        playQueueService.startArtistRadio(artist);
        Intent intent = new Intent(context, PlayQueue.class);
        intent.putExtra("artistRadio", true);
        intent.putExtra("startPlayback", true);
        openPlayQueue(context, intent);
    }

    private static void openPlayQueue(Context context, Intent intent) {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
