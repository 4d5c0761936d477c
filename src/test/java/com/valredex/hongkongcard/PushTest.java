/*
 * Delivers push broadcasts with the Parse receive action and a JSON payload. It then reads back
 * the notification posted with the push's area as tag and its id as id, along with the intent
 * saved in that notification's content PendingIntent. tap() builds the payload from an area, an
 * id, a fixed alert and any extra raw fields, and checks the target screen by class name. The
 * tests cover each area's screen and item extra, a push with no area, one with neither alert nor
 * title, and a tap that starts the app through the launcher.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valredex.hongkongcard.activity.LauncherActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.fragment.ShareFragment;
import com.valredex.hongkongcard.model.Blog;
import com.valredex.hongkongcard.model.Privilege;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.WelcomeOffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 8: a Parse push posts a notification whose tap opens the screen of its item. */
public class PushTest extends CoreTestBase {

    /** Delivers a push as Parse does and returns the notification posted under its area and id. */
    private static Notification push(String data, String area, int id) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's own receivers, and waitFor lets the main looper
        // handle the broadcast before the notification is read.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        waitFor(() -> true);
        // No notification under this tag and id gives null, and the last test relies on that.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(area, id);
    }

    /** The intent a tap on the push's notification starts; its screen is checked by name. */
    private static Intent tap(String area, int id, String screen, String more) throws Exception {
        // more is spliced in as raw JSON right after the alert, so it must be empty or start with
        // a comma.
        Intent i = shadowOf(push("{\"area\":\"" + area + "\",\"id\":" + id + ",\"alert\":\"新消息\"" + more + "}", area, id)
                .contentIntent).getSavedIntent();
        assertEquals("com.valredex.hongkongcard.activity." + screen, i.getComponent().getClassName());
        return i;
    }

    @Test
    public void sharePushTapStartsTheAppAndOpensTheShares() throws Exception {
        Notification n = push("{\"area\":\"share\",\"id\":5,\"title\":\"好友分享\",\"alert\":\"阿明分享了一個優惠\"}", "share", 5);
        assertEquals("好友分享", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("阿明分享了一個優惠", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The app is not running: the main screen starts it through the launcher first (finishing
        // in onCreate, which Android follows with onDestroy alone).
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).create().get();
        // Only create() was run, so the launcher intent is read from a main screen that has
        // already finished.
        assertTrue(tapped.isFinishing());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                shadowOf(tapped).getNextStartedActivity()).setup().get();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The launcher's intent brings the main screen up on the share section, which shows that
        // the area survived the trip through the launcher.
        waitFor(() -> section(main) instanceof ShareFragment);
    }

    @Test
    public void eachAreaOpensItsScreenWithItsItem() throws Exception {
        Intent topic = tap("topic", 101, "TopicActivity", ",\"page\":2");
        assertEquals("101", ((Topic) topic.getParcelableExtra("topic")).getForumId());
        // The payload's "page" field arrives as the selected_page extra. The default of 0 makes a
        // missing extra fail the assertion.
        assertEquals(2, topic.getIntExtra("selected_page", 0));
        assertEquals("4101", ((Blog) tap("blog", 4101, "BlogActivity", "").getParcelableExtra("item")).getArticleId());
        assertEquals("3101", ((Privilege) tap("privilege", 3101, "PrivilegeActivity", "").getParcelableExtra("item")).getNewsId());
        assertEquals("2101", ((WelcomeOffer) tap("welcomeoffer", 2101, "WelcomeOfferActivity", "").getParcelableExtra("item")).getCardId());
        assertEquals("http://ads.example/x", tap("ad", 9, "WebViewActivity", ",\"url\":\"http://ads.example/x\"").getStringExtra("url"));

        // With no area the notification is looked up under a null tag and id 0. Without an alert
        // its text falls back to the app's default message.
        Notification plain = push("{\"title\":\"公告\"}", null, 0); // no area: the main screen, no extra
        assertEquals("討論串有新的回覆", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent main = shadowOf(plain.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.hasExtra("share"));
        // A push with neither alert nor title posts nothing, so the lookup gives null.
        assertNull(push("{\"area\":\"topic\",\"id\":102}", "topic", 102)); // neither alert nor title: nothing shows
    }
}
