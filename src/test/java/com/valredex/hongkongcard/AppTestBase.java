package com.valredex.hongkongcard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apiserver.ApiServer;
import java.net.BindException;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric against the API server stand-in, started once per JVM on the port
 * that the build reserved (api.port; hkc.api_url points the app at it) and reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static ApiServer server;

    protected static synchronized ApiServer server() throws Exception {
        if (server == null) {
            try {
                server = ApiServer.start(Integer.getInteger("api.port", 0));
            } catch (BindException alreadyRunning) {
                throw new IllegalStateException("API stand-in port taken", alreadyRunning);
            }
        }
        return server;
    }

    @Before
    public void resetServer() throws Exception {
        server().reset();
    }

    /** Runs the main looper (where the app's network callbacks arrive) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }
}
