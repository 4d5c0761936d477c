/*
 * Starts AlertResetActivity for any broadcast it receives, without looking at the intent.
 */
package com.valredex.hongkongcard.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valredex.hongkongcard.activity.AlertResetActivity;

public class AlertResetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context, AlertResetActivity.class);
        // A receiver's context is not an Activity, so a new task is needed to start one.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        myIntent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(myIntent);
    }
}
