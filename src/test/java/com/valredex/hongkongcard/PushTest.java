package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valredex.hongkongcard.activity.BlogActivity;
import com.valredex.hongkongcard.activity.LauncherActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.PrivilegeActivity;
import com.valredex.hongkongcard.activity.TopicActivity;
import com.valredex.hongkongcard.activity.WebViewActivity;
import com.valredex.hongkongcard.activity.WelcomeOfferActivity;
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

    /** Delivers a push as Parse does and returns the notification posted for its area and id. */
    private static Notification push(String data, String area, int id) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        waitFor(() -> true);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(area, id);
    }

    private static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void sharePushTapStartsTheAppAndOpensTheShares() throws Exception {
        Notification n = push("{\"area\":\"share\",\"id\":5,\"title\":\"好友分享\",\"alert\":\"阿明分享了一個優惠\"}", "share", 5);
        assertEquals("好友分享", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("阿明分享了一個優惠", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The app is not running: the main screen starts it through the launcher first (finishing
        // in onCreate, which Android follows with onDestroy alone).
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, tap(n)).create().get();
        assertTrue(tapped.isFinishing());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                shadowOf(tapped).getNextStartedActivity()).setup().get();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        waitFor(() -> section(main) instanceof ShareFragment);
    }

    @Test
    public void eachAreaOpensItsScreenWithItsItem() throws Exception {
        Intent topic = tap(push("{\"area\":\"topic\",\"id\":\"101\",\"page\":2,\"alert\":\"有新回覆\"}", "topic", 101));
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("101", ((Topic) topic.getParcelableExtra("topic")).getForumId());
        assertEquals(2, topic.getIntExtra("selected_page", 0));

        Intent blog = tap(push("{\"area\":\"blog\",\"id\":4101,\"alert\":\"新博客\"}", "blog", 4101));
        assertEquals(BlogActivity.class.getName(), blog.getComponent().getClassName());
        assertEquals("4101", ((Blog) blog.getParcelableExtra("item")).getArticleId());

        Intent privilege = tap(push("{\"area\":\"privilege\",\"id\":3101,\"alert\":\"新優惠\"}", "privilege", 3101));
        assertEquals(PrivilegeActivity.class.getName(), privilege.getComponent().getClassName());
        assertEquals("3101", ((Privilege) privilege.getParcelableExtra("item")).getNewsId());

        Intent offer = tap(push("{\"area\":\"welcomeoffer\",\"id\":2101,\"alert\":\"新迎新\"}", "welcomeoffer", 2101));
        assertEquals(WelcomeOfferActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("2101", ((WelcomeOffer) offer.getParcelableExtra("item")).getCardId());

        Intent ad = tap(push("{\"area\":\"ad\",\"id\":9,\"url\":\"http://ads.example/x\",\"alert\":\"廣告\"}", "ad", 9));
        assertEquals(WebViewActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("http://ads.example/x", ad.getStringExtra("url"));

        Notification plain = push("{\"title\":\"公告\"}", null, 0);
        assertEquals("討論串有新的回覆", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), tap(plain).getComponent().getClassName());
        assertTrue(tap(plain).getExtras() == null || !tap(plain).getExtras().containsKey("share"));

        assertNull(push("{\"area\":\"topic\",\"id\":102}", "topic", 102)); // neither alert nor title
    }

}
