package com.belretro.android.activity;

import com.belretro.android.host.AppStatics;
import com.belretro.android.host.ShadowHostContext;
import com.belretro.android.util.Preferences;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, picked up by Robolectric for every test in place of MogApplication: every MediaPlayer
 * source can be prepared, the app's static state starts afresh as in a new process, and the app's API host
 * setting points at the stand-in server on this machine.
 */
public class TestMogApplication extends MogApplication {
    @Override
    public void onCreate() {
        try {
            AppStatics.restore(MogApplication.class);
            ShadowHostContext.reset(); // Robolectric runs the @Resetter only of shadows it generated itself
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        Preferences.put(this, "apiHostname", "localhost");
        super.onCreate();
    }
}
