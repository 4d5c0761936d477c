package com.valredex.hongkongcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.GeneralRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.model.SearchHistory;
import com.valredex.hongkongcard.model.SearchTerm;
import com.valredex.hongkongcard.model.TopicCreateLog;
import com.valredex.hongkongcard.model.TopicHistory;
import com.valredex.hongkongcard.model.User;

import com.nostra13.universalimageloader.core.ImageLoader;

import apiserver.ApiServer;
import io.realm.Realm;
import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the API server stand-in, started once per JVM on the port
 * that the build reserved (api.port; hkc.api_url points the app at it) and reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static ApiServer server;

    protected static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = ApiServer.start(Integer.getInteger("api.port", 0));
        }
        return server;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** A field of the API stand-in's store, which a test may change until the next reset. */
    @SuppressWarnings("unchecked")
    static <T> T store(String name) throws Exception {
        return (T) field(field(server(), "store"), name);
    }

    @Before
    public void resetState() throws Exception {
        server().reset();
        // android-async-http 1.4.6 shares one HttpContext between its threads, so two requests
        // at once can break each other's connection; the tests send them one at a time.
        API.client.setThreadPool(Executors.newSingleThreadExecutor());
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication());
        realm.beginTransaction();
        realm.clear(TopicHistory.class);
        realm.clear(TopicCreateLog.class);
        realm.clear(SearchHistory.class);
        realm.clear(SearchTerm.class);
        realm.commitTransaction();
        realm.close();
        HKC.setCategory(null);
        // A user's finger puts the screen in touch mode, as on a phone.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Ends the test's requests and image loads. Each test's application initializes Parse again,
     * which Parse allows once per class loader, and saves a new installation.
     */
    @After
    public void endTest() throws Exception {
        // No answer or image of this test may reach the next one's main looper.
        API.client.getThreadPool().shutdownNow();
        API.client.getThreadPool().awaitTermination(5, TimeUnit.SECONDS);
        ImageLoader.getInstance().stop();
        Class<?> core = Class.forName("com.parse.ParseCorePlugins"); // with the installation it keeps in memory
        java.lang.reflect.Method instance = core.getDeclaredMethod("getInstance"), coreReset = core.getDeclaredMethod("reset");
        instance.setAccessible(true);
        coreReset.setAccessible(true);
        coreReset.invoke(instance.invoke(null));
        java.lang.reflect.Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    /** Starts the app from the manifest's launcher intent and returns the main screen it opens. */
    public static MainActivity launchToMain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /** The section the main screen shows. */
    static Fragment section(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** Taps the left menu's entry of that name, as a user does, and lets the screen settle. */
    static void tapLeft(MainActivity main, String name) {
        ListView menu = main.findViewById(R.id.menu_main_left_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((Category) menu.getItemAtPosition(i)).getName().equals(name)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + name);
    }

    /** Logs a seed user in through the app's own login request and keeps them as HKC does. */
    public static User login(String email, String password) throws Exception {
        final Object[] result = new Object[1];
        new GeneralRequest(null).login(email, password, null, 1, new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                result[0] = resp;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                result[0] = errorMessage;
            }
        });
        waitFor(() -> result[0] != null);
        HKC.setCurrentUser((User) result[0]);
        return (User) result[0];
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
