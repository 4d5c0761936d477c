// Stand-in for Google Analytics (not served here): hands out trackers that keep and log the hits
// they are sent; nothing leaves the device.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public Tracker newTracker(int configResId) {
        return new Tracker("res:" + configResId);
    }

    public static final class Logger {
        private int logLevel;

        public void setLogLevel(int logLevel) {
            this.logLevel = logLevel;
        }
    }
}
