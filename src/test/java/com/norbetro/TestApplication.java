package com.norbetro;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app under the host: gives the host's MediaPlayer the media info that a device's decoder
 * would, then starts the app's own UIAplication.
 */
public class TestApplication extends UIAplication {

    @Override
    public void onCreate() {
        // Every source lasts 60000 ms and prepares with no delay; this is set before
        // super.onCreate, so players made there get it.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        super.onCreate();
    }
}
