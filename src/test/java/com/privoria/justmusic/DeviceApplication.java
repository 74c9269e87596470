package com.privoria.justmusic;

/**
 * The app's own JustMusicApplication, started on a device that Robolectric plays: the device's
 * part (servers, storage, decoder durations, bound services) is ready before the app starts.
 */
public class DeviceApplication extends JustMusicApplication {

    @Override
    public void onCreate() {
        Device.prepare(this);
        super.onCreate();
    }
}
