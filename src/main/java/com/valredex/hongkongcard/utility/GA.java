/*
 * Sends analytics hits through the application's app tracker: send records a screen view for a
 * screen name, and click records an event with a category, action and label.
 */
package com.valredex.hongkongcard.utility;

import com.valredex.hongkongcard.core.HKC;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GA {
    HKC application;

    public GA(HKC application) {
        this.application = application;
    }

    public void send(String screen) {
        // The tracker is fetched on each call, and the screen name set here stays on it for later
        // hits.
        Tracker t = application.getTracker(HKC.TrackerName.APP_TRACKER);
        t.setScreenName(screen);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
    public void click(String category,String actionName,String labelName) {
        Tracker t = application.getTracker(HKC.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(actionName)
            .setLabel(labelName)
            .build());
    }
}
