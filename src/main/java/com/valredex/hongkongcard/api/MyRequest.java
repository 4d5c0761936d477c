/*
 * Base for request classes, holding the Activity their response handlers use for dialogs, or null
 * when none is given.
 */
package com.valredex.hongkongcard.api;

import android.app.Activity;

public abstract class MyRequest {
    final protected Activity activity;

    public MyRequest() {
        this.activity = null;
    }

    public MyRequest(Activity activity) {
        this.activity = activity;
    }
}
