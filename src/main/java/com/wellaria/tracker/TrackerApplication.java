package com.wellaria.tracker;

import android.app.Application;

/** The app: hands its context to GpsHome, which reads the server address from it. */
public class TrackerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GpsHome.init(this);
    }
}
