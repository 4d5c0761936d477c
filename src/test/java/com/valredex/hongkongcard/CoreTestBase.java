package com.valredex.hongkongcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.After;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the launcher, main-screen, settings and alert tests (issue 7). */
abstract class CoreTestBase extends AppTestBase {

    /** The next test's application initializes Parse again, which Parse allows only once. */
    @After
    public void forgetParse() throws Exception {
        Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
        // No push service answers here: let the next test's Parse calls give up after quick retries.
        Method delay = Class.forName("com.parse.ParseRequest").getMethod("setDefaultInitialRetryDelay", long.class);
        delay.setAccessible(true);
        delay.invoke(null, 1L);
    }

    /** Taps the entry with this name in a menu list, as a user does, and lets the screen settle. */
    static void tap(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Category) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + name);
    }

    static void tapLeft(MainActivity main, String name) {
        tap(main.findViewById(R.id.menu_main_left_list), name);
    }

    static Fragment section(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    static SlidingMenu slidingMenu(MainActivity main) {
        View v = main.findViewById(R.id.menu_main_left_list);
        while (!(v instanceof SlidingMenu)) {
            v = (View) v.getParent();
        }
        return (SlidingMenu) v;
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof MaterialDialog && d.isShowing() ? ((MaterialDialog) d).getContentView().getText().toString() : null;
    }

    /** The stand-in's config.android object, which the launcher reads. */
    static JSONObject serverAndroidConfig() throws Exception {
        return ((JSONObject) field(field(server(), "store"), "settings")).getJSONObject("android");
    }

    /** Makes every request to the stand-in fail with a server error until the next reset. */
    static void breakServer() throws Exception {
        setField(server(), "store", null);
    }

    /** Makes the stand-in fail on the word list alone until the next reset. */
    static void breakWordList() throws Exception {
        setField(field(server(), "store"), "suggest", null);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
