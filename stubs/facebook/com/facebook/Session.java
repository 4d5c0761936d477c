// Stand-in for the Facebook SDK's sign-in (not rebuilt here). openForRead calls its callback at
// once: OPENED with an access token when the system property "facebook.access_token" names one,
// else CLOSED_LOGIN_FAILED with an exception.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class Session {
    private static Session activeSession;
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        /**
         * Permissions are ignored.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The SDK shows a login screen and calls back later; this stub calls back at once, before
     * returning.
     */
    public void openForRead(OpenRequest request) {
        String token = System.getProperty("facebook.access_token");
        Exception exception = null;
        if (token != null && !token.isEmpty()) {
            accessToken = token;
            state = SessionState.OPENED;
        } else {
            state = SessionState.CLOSED_LOGIN_FAILED;
            exception = new Exception("Facebook sign-in is not available");
        }
        if (request.callback != null) {
            request.callback.call(this, state, exception);
        }
    }

    /**
     * Always false here, unlike the SDK, which handles its login result.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
