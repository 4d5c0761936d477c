/*
 * Exercises the login section reached from the left menu. It covers email and password login, the
 * messages for missing or wrong input, Facebook login through FacebookLoginActivity, and the
 * register page's web form. Each test launches to the main screen, opens the section with
 * openLogin and submits the form with loginWith. A success is seen in the left menu, which gains
 * 會員專區 and loses 登入, and in the user kept in the user_data preferences.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.valredex.hongkongcard.activity.FacebookLoginActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.ProfileActivity;
import com.valredex.hongkongcard.activity.RegisterActivity;
import com.valredex.hongkongcard.activity.fragment.HomePageFragment;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 3: login by email and password or Facebook, and the register page. */
public class LoginTest extends CoreTestBase {

    /**
     * Returns the root view of whatever section the 登入 entry opened, for the form lookups that
     * follow.
     */
    private static View openLogin(MainActivity main) {
        tapLeft(main, "登入");
        return section(main).getView();
    }

    private static void loginWith(View page, String email, String password) {
        ((EditText) page.findViewById(R.id.login_email)).setText(email);
        ((EditText) page.findViewById(R.id.login_password)).setText(password);
        // The click only submits, and any answer arrives later, so callers wait on the menu, a
        // toast or a dialog afterwards.
        page.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void emailLoginKeepsTheUserAndReloadsTheMenusForThem() throws Exception {
        MainActivity main = launchToMain();
        // Waits for the push installation to get its object id first, so the login has an id to
        // send and the server check below has a value to compare.
        waitFor(() -> com.parse.ParseInstallation.getCurrentInstallation().getObjectId() != null);
        loginWith(openLogin(main), "demo@example.com", "password");
        waitFor(() -> leftNames(main).contains("會員專區"));
        assertEquals("您已成功登入。", ShadowToast.getTextOfLatestToast());
        // User.make reads the saved user back from the user_data preferences, which must hold uid
        // 1 and a non-empty token.
        User kept = User.make(RuntimeEnvironment.getApplication().getSharedPreferences("user_data", 0));
        assertEquals("1", kept.getUid());
        assertEquals(com.parse.ParseInstallation.getCurrentInstallation().getObjectId(), serverUser("1").optString("object_id"));
        assertFalse(kept.getUserToken().isEmpty());
        assertFalse(leftNames(main).contains("登入"));
        assertEquals(HomePageFragment.class, section(main).getClass()); // the last section opens again
        tapLeft(main, "會員專區");
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        MainActivity main = launchToMain();
        View page = openLogin(main);
        // An empty password is caught before any request and shown as a toast, while a wrong one
        // reaches the server and its message shows in a dialog.
        loginWith(page, "demo@example.com", "");
        assertEquals("請輸入電郵及密碼", ShadowToast.getTextOfLatestToast());
        loginWith(page, "demo@example.com", "wrong");
        waitFor(() -> "電郵或密碼不正確。".equals(dialogText()));
        assertFalse(HKC.isLoggedIn());
        assertTrue(leftNames(main).contains("登入"));
    }

    @Test
    public void facebookLoginFailsWithoutASessionAndLogsInWhenItOpens() throws Exception {
        MainActivity main = launchToMain();
        View page = openLogin(main);
        page.findViewById(R.id.login_facebook_btn).performClick();
        // The intent from the first click is replayed into a built FacebookLoginActivity; with no
        // access token property set, it toasts the failure and finishes.
        FacebookLoginActivity failed = Robolectric.buildActivity(FacebookLoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("連接Facebook失敗", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
        assertFalse(HKC.isLoggedIn());

        // With the facebook.access_token property set, the login activity finishes with RESULT_OK
        // and logs in user 3, and the finally clears the property so later tests start without it.
        System.setProperty("facebook.access_token", "demo-fb-token");
        try {
            page.findViewById(R.id.login_facebook_btn).performClick();
            Intent request = shadowOf(main).getNextStartedActivity();
            FacebookLoginActivity opened = Robolectric.buildActivity(FacebookLoginActivity.class, request).setup().get();
            waitFor(opened::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(opened).getResultCode());
            assertEquals("3", HKC.getCurrentUser().getUid());
            // The result is handed to the main screen through its shadow, and only after that does
            // the left menu change to the member entries.
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
            waitFor(() -> leftNames(main).contains("會員專區"));
        } finally {
            System.clearProperty("facebook.access_token");
        }
    }

    @Test
    public void registerPageLoadsTheSignUpFormAndItsBackIconCloses() throws Exception {
        MainActivity main = launchToMain();
        openLogin(main).findViewById(R.id.login_register_btn).performClick();
        RegisterActivity page = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("註冊會員", barTitle(page));
        WebView web = page.findViewById(R.id.register_webview);
        // The register page loads the sign-up URL in its WebView with JavaScript on, and its back
        // icon finishes it.
        assertEquals("https://www.forum-site.example/app/register", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        bar(page, R.id.action_bar_left_icon).performClick();
        assertTrue(page.isFinishing());
    }
}
