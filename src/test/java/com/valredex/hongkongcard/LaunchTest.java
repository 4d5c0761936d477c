/*
 * Checks what LauncherActivity does at start and where it leads: the word list and categories it
 * keeps, the server's notice and update dialogs, a failing config or word list, and the push
 * installation id sent for a logged-in user. The last test covers a token the server no longer
 * knows, which logs the user out and restarts at the launcher. Tests change the server's Android
 * config or break parts of the server before launching. They then wait for either a dialog or a
 * started activity. startLauncher and opensMain split a launch into starting it and checking that
 * MainActivity follows.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.valredex.hongkongcard.activity.LauncherActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.fragment.HomePageFragment;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.SearchTerm;
import com.valredex.hongkongcard.model.User;

import com.parse.ParseInstallation;

import io.realm.Realm;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 1 (launch) and job 9 (an invalid token logs out and relaunches). */
public class LaunchTest extends CoreTestBase {

    /**
     * Resets the dialog record first, so a dialog left from an earlier launch cannot satisfy the
     * wait. It returns as soon as the launcher has either shown a dialog or started an activity.
     */
    private static LauncherActivity startLauncher() throws Exception {
        ShadowDialog.reset();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null || shadowOf(launcher).peekNextStartedActivity() != null);
        return launcher;
    }

    /**
     * peek leaves the intent queued, so the wait does not consume it and the following get can
     * read and remove it.
     */
    private static void opensMain(Activity launcher) throws Exception {
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchKeepsWordListAndCategoriesThenOpensMain() throws Exception {
        MainActivity main = launchToMain();
        // More than ten SearchTerm rows in Realm, and a suggestion lookup for "迎" that finds "迎新",
        // show that the word list was fetched and saved.
        assertTrue(Realm.getInstance(main).where(SearchTerm.class).count() > 10);
        assertTrue(HKC.getSuggestWordList(main, "迎").contains("迎新"));
        assertEquals("主頁", HKC.getCategory().get("10").getName());
        assertTrue(section(main) instanceof HomePageFragment);
        assertFalse(HKC.isNeedUpdateWordList()); // fetched today: the next start does not fetch it again
    }

    @Test
    public void loggedInLaunchSendsThePushInstallationsObjectId() throws Exception {
        User user = login("demo@example.com", "password"); // the test's login sends no object id
        waitFor(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null); // saved at the app's start
        String objectId = ParseInstallation.getCurrentInstallation().getObjectId();
        // The server's record for the user gets the installation's object id only after this
        // launch, and it is polled because it may arrive after launchToMain returns.
        launchToMain();
        waitFor(() -> objectId.equals(serverUser(user.getUid()).optString("object_id")));
    }

    @Test
    public void noticeShowsOnceAndMainOpensWhenClosed() throws Exception {
        // With open_alert set, the launcher shows alert_msg and holds back MainActivity until the
        // positive button is pressed.
        serverAndroidConfig().put("open_alert", true).put("alert_msg", "系統將於今晚維修");
        LauncherActivity launcher = startLauncher();
        assertEquals("系統將於今晚維修", dialogText());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        opensMain(launcher);

        LauncherActivity again = startLauncher(); // the same version's notice is not shown again
        assertNull(ShadowDialog.getLatestDialog());
        opensMain(again);
    }

    @Test
    public void newerVersionOffersTheStoreOrLeavesWhenForcedElseOnlyNotices() throws Exception {
        // For a newer version with forced_update, the positive button opens the store page by
        // market URI, and the negative one finishes the launcher without opening anything.
        serverAndroidConfig().put("version", "4.2.0").put("forced_update", true).put("alert_msg", "請更新至 4.2.0");
        LauncherActivity launcher = startLauncher();
        assertEquals("請更新至 4.2.0", dialogText());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.valredex.hongkongcard", shadowOf(launcher).getNextStartedActivity().getDataString());
        LauncherActivity other = startLauncher();
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());

        // When the update is not forced but open_alert is on, the same message is only a notice
        // whose button reads 關閉 and leads on to the main screen.
        serverAndroidConfig().put("forced_update", false).put("open_alert", true).put("alert_msg", "新版本已推出");
        LauncherActivity notice = startLauncher();
        assertEquals("新版本已推出", dialogText());
        assertEquals("關閉", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        opensMain(notice);
    }

    @Test
    public void configErrorShowsItsMessageAndStays() throws Exception {
        // The config failure shows in an AlertDialog found through ShadowAlertDialog. No activity
        // starts and no categories are stored.
        breakServer();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("對不起，服務器發生問題，請稍候再試。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertNull(HKC.getCategory());
    }

    @Test
    public void failedWordListDoesNotKeepTheMainScreenFromOpening() throws Exception {
        // A failing word list request still lets MainActivity open.
        breakWordList();
        opensMain(startLauncher());
        assertTrue(HKC.isNeedUpdateWordList()); // fetched again at the next start
    }

    @Test
    public void invalidTokenLogsOutShowsMessageAndRelaunches() throws Exception {
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        server().reset(); // the server no longer knows the token
        bar(main, R.id.action_bar_left_icon).performClick(); // opening the menu refreshes the config
        waitFor(() -> "登入資料已失效，請重新登入。".equals(dialogText()));
        assertFalse(HKC.isLoggedIn());
        // The saved user_data preferences lose the token as well, not only the in-memory login
        // state.
        assertEquals("", User.make(RuntimeEnvironment.getApplication().getSharedPreferences("user_data", 0)).getUserToken());
        // Closing the message restarts LauncherActivity with FLAG_ACTIVITY_CLEAR_TASK, so the old
        // task's screens go, and the main screen finishes.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }
}
