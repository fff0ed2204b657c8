package com.belretro.android.activity;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.belretro.android.host.AppStatics;
import com.belretro.android.host.ShadowHostContext;
import com.belretro.android.util.Preferences;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, picked up by Robolectric for every test in place of MogApplication: every MediaPlayer
 * source can be prepared, the app's static state starts afresh as in a new process, the app's API host
 * setting points at the stand-in server on this machine, and the phone is connected: as the system does, a
 * sticky connectivity broadcast stands before the app starts and reaches each receiver as it registers.
 */
public class TestMogApplication extends MogApplication {
    @Override
    public void onCreate() {
        try {
            // Runs before super.onCreate so that MogApplication starts from its freshly loaded
            // statics, not the earlier test's.
            AppStatics.restore(MogApplication.class);
            ShadowHostContext.reset(); // Robolectric runs the @Resetter only of shadows it generated itself
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Every data source gets default media info, so any song can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        Preferences.put(this, "apiHostname", "localhost");
        // Sent before super.onCreate: a sticky broadcast reaches each receiver the app registers
        // from then on, at registration.
        sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        super.onCreate();
    }
}
