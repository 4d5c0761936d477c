package com.valredex.hongkongcard;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valredex.hongkongcard.model.Category;

import org.junit.Test;

/**
 * The start: runs the app under Robolectric (its host) from the manifest's launcher intent against
 * the API server stand-in, and prints what the main screen then shows. Run it as the README says.
 */
public class Start extends AppTestBase {
    @Test
    public void run() throws Exception {
        FragmentActivity main = launchToMain();
        ListView leftMenu = main.findViewById(R.id.menu_main_left_list);
        System.out.println("Left menu:");
        for (int i = 0; i < leftMenu.getAdapter().getCount(); i++) {
            System.out.println("  " + ((Category) leftMenu.getAdapter().getItem(i)).getName());
        }
        View section = main.findViewById(R.id.main_fragment_container);
        waitFor(() -> texts(section, new StringBuilder()).length() > 0);
        Thread.sleep(500);
        waitFor(() -> true);
        System.out.println("First section:");
        System.out.print(texts(section, new StringBuilder()));
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
