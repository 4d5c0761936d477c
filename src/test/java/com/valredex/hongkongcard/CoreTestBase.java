package com.valredex.hongkongcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.model.Category;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the issue 7 tests (launcher, main screen, login, settings, alerts, push). */
abstract class CoreTestBase extends AppTestBase {

    static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((Category) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    static List<String> leftNames(MainActivity main) {
        return names(main.findViewById(R.id.menu_main_left_list));
    }

    /** Taps the entry with this name in a menu list, as a user does, and lets the screen settle. */
    static void tap(ListView list, String name) {
        int i = names(list).indexOf(name);
        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of the activity's custom action bar. */
    static View bar(Activity activity, int id) {
        return activity.getActionBar().getCustomView().findViewById(id);
    }

    static String barTitle(Activity activity) {
        return ((TextView) bar(activity, R.id.action_bar_title)).getText().toString();
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof MaterialDialog && d.isShowing() ? ((MaterialDialog) d).getContentView().getText().toString() : null;
    }

    /** The stand-in's config.android object, which the launcher reads. */
    static JSONObject serverAndroidConfig() throws Exception {
        return ((JSONObject) field(field(server(), "store"), "settings")).getJSONObject("android");
    }

    /** The stand-in's record of that user. */
    static JSONObject serverUser(String uid) throws Exception {
        return AppTestBase.<java.util.Map<String, JSONObject>>store("users").get(uid);
    }

    /** Every request to the stand-in fails with a server error until the next reset. */
    static void breakServer() throws Exception {
        setField(server(), "store", null);
    }

    /** The stand-in fails on the word list alone until the next reset. */
    static void breakWordList() throws Exception {
        setField(field(server(), "store"), "suggest", null);
    }
}
