package com.valredex.hongkongcard.activity;

import android.app.Activity;
import android.content.Intent;

public class ActivityHelper {

    /**
     * Starts the app again from the launcher, which reloads the settings and categories, in a new
     * task that replaces every open screen, and closes this activity.
     */
    public static void reLaunch(Activity activity) {
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
