/*
 * Opens topics in TopicActivity, which shows the hkc.html asset in a WebView, and drives it
 * through the JavaScript bridge as the page's script would. The tests check the query in the page
 * URL, built from thread, page, total pages and login state. They check that requested pages come
 * back through Requester.onSuccessResponse. They check that leaving or swiping first asks the page
 * for its last read place and stores it in history. The topic actions are checked too: bookmark
 * and ratings, the photo grid and pager, following the author, profile and sharing.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.valredex.hongkongcard.activity.ImageGridActivity;
import com.valredex.hongkongcard.activity.ImagePagerActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.ProfileActivity;
import com.valredex.hongkongcard.activity.TopicActivity;
import com.valredex.hongkongcard.activity.fragment.TopicListFragment;
import com.valredex.hongkongcard.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 3: reading a topic. */
public class TopicReadTest extends ForumTestBase {
    @Test
    public void aTopicReadsPageByPageAndLeavingKeepsThePlaceForTheList() throws Exception {
        MainActivity main = launchToMain();
        Fragment list = open(main, "新手討論區", TopicListFragment.class);
        TopicActivity topic = openTopic(main, list, "101");
        // A fresh topic starts on page 1 of 3, with is_logging_in=0 because nobody is logged in.
        assertTrue(pageUrl(topic), pageUrl(topic).startsWith(
                "file:///android_asset/hkc.html?theme=light&thread_id=101&page=1&total_page=3&is_logging_in=0"));

        // Acts as the page's script asking for page 1. The answer comes back as evaluated
        // JavaScript, with the callback key JSON-quoted and the body passed through JSON.parse.
        bridge(topic).requestPage("1", "forums/content?id=101&page=1");
        WebView web = topic.findViewById(R.id.webview);
        // The answer arrives asynchronously, so this waits until some script has been evaluated.
        waitFor(() -> shadowOf(web).getLastEvaluatedJavascript() != null);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("Requester.onSuccessResponse(" + JSONObject.quote("forums/content?id=101&page=1") + ", JSON.parse("));
        assertTrue(js.contains("我諗住申請第一張信用卡"));
        // The same answer also fills the native action bar title and like count.
        assertEquals("新手請問第一張信用卡應該點揀？", text(topic, R.id.action_bar_title));
        assertEquals("5", text(topic, R.id.topic_list_like_count));

        topic.onBackPressed();
        // Back does not finish the screen at once. It loads a javascript: URL asking the page for
        // its last read page, and true means leave afterwards.
        assertTrue(pageUrl(topic).startsWith("javascript:try{ android.lastRead(APP.lastReadPage(), true);"));
        // Answering as the page with page 2 and post 116 stores page 2 in history and finishes the
        // activity.
        bridge(topic).lastRead("{\"page\":2,\"post_id\":116}", true);
        waitFor(topic::isFinishing);
        assertEquals(2, history("101").getLastReadPage());

        // Hands the topic's result to main by hand, so the list can then show row 101 in the read
        // colour.
        shadowOf(main).receiveResult(topic.getIntent(), shadowOf(topic).getResultCode(), shadowOf(topic).getResultIntent());
        assertEquals(0xFF999999, status(list, "101"));
        // Reopening the topic resumes at the stored page 2 and adds post_id=116.
        assertTrue(pageUrl(openTopic(main, list, "101")).contains("&page=2&total_page=3&is_logging_in=0&post_id=116"));
    }

    @Test
    public void thePageMenuOpensTheChosenPage() throws Exception {
        TopicActivity topic = openTopic("新手討論區", "101");
        bridge(topic).requestPage("1", "cb");
        ListView pages = topic.findViewById(R.id.menu_topic_page_list);
        // Once a page answer has come in, the page menu lists one entry per page, three here.
        waitFor(() -> pages.getCount() == 3);
        View slide = ((ViewGroup) topic.getWindow().getDecorView()).getChildAt(0);
        // A right-to-left drag from 10 px inside the edge opens the page menu. It first asks the
        // page for its place with false, so the screen stays open.
        drag(slide, slide.getWidth() - 10, 300, 10, 300);
        settle();
        assertEquals("javascript:android.lastRead(APP.lastReadPage(), false);", pageUrl(topic));
        bridge(topic).lastRead("{\"page\":1,\"post_id\":406}", false);
        // The reported post 406 is stored in history without finishing the activity.
        assertEquals(406, history("101").getLastReadPostId());
        assertFalse(topic.isFinishing());
        pages.performItemClick(null, 2, 2);
        // Index 2 loads page 3 of the same thread.
        assertTrue(pageUrl(topic).contains("&thread_id=101&page=3&"));
    }

    @Test
    public void bookmarkAndRatingsNeedLoginAndAreKeptByTheServer() throws Exception {
        TopicActivity topic = openTopic("新手討論區", "101");
        // Rating before login is refused with the login toast.
        topic.findViewById(R.id.topic_list_like_btn).performClick();
        toast("請先登入為會員");

        login("demo@example.com", "password");
        topic.findViewById(R.id.topic_list_bookmark_btn).performClick();
        toast("您已成功收藏。");
        assertEquals("\ue602", text(topic, R.id.topic_list_bookmark_btn));
        topic.findViewById(R.id.topic_list_like_btn).performClick();
        toast("您已成功評價。");
        assertEquals("6", text(topic, R.id.topic_list_like_count));
        topic.findViewById(R.id.topic_list_dislike_btn).performClick();
        // The dislike after a like gets the already-rated toast.
        toast("您已評價過此主題。");
        assertEquals("1", text(topic, R.id.topic_list_dislike_count));
        // The server keeps both the bookmark and the like count, which has risen from 5 to 6.
        JSONObject onServer = api("forums/content?id=101");
        assertTrue(onServer.getBoolean("has_collect"));
        assertEquals(6, onServer.getJSONObject("topic").getInt("rating_support"));
    }

    @Test
    public void photosOpenTheGridAndATappedImageThePager() throws Exception {
        MainActivity main = launchToMain();
        Fragment list = open(main, "交易討論區", TopicListFragment.class);
        TopicActivity topic = openTopic(main, list, "106");
        // The gallery URLs fetched straight from the API are the expected image_urls extra for
        // both the grid and the pager.
        JSONArray urls = api("forums/gallery?id=106").getJSONArray("data");
        topic.findViewById(R.id.topic_list_photo_btn).performClick();
        waitFor(() -> shadowOf(topic).peekNextStartedActivity() != null);
        Intent grid = next(topic, ImageGridActivity.class).getIntent();
        assertEquals(urls.toString(), new JSONArray(grid.getStringArrayExtra("image_urls")).toString());

        // The page's script calls showImage when an image is tapped, and it opens the pager at
        // that URL with the whole list.
        bridge(topic).showImage(urls.getString(0));
        waitFor(() -> shadowOf(topic).peekNextStartedActivity() != null);
        Intent pager = next(topic, ImagePagerActivity.class).getIntent();
        assertEquals(urls.getString(0), pager.getStringExtra("selected_image"));
        assertEquals(urls.toString(), new JSONArray(pager.getStringArrayExtra("image_urls")).toString());

        TopicActivity plain = openTopic(main, list, "107");
        plain.findViewById(R.id.topic_list_photo_btn).performClick();
        // For 107, the photo button only shows the no-images toast.
        toast("沒有找到圖片");
    }

    @Test
    public void theAuthorCanBeFollowedUnfollowedAndOpened() throws Exception {
        login("demo@example.com", "password");
        TopicActivity topic = openTopic("新手討論區", "101");
        bridge(topic).follow("3");
        toast("您已成功追蹤。");
        // The follow is checked in the API's follows list, by looking for uid 3 in its JSON text.
        assertTrue(api("follows").getJSONArray("data").toString().contains("\"uid\":\"3\""));
        bridge(topic).unFollow("3");
        toast("您已取消追蹤。");
        assertFalse(api("follows").getJSONArray("data").toString().contains("\"uid\":\"3\""));

        // profile takes a uid and the user's JSON, and ProfileActivity receives a User parcelable
        // built from that JSON.
        bridge(topic).profile("2", "{\"uid\":\"2\",\"nickname\":\"卡神阿明\"}");
        User user = next(topic, ProfileActivity.class).getIntent().getParcelableExtra("user");
        assertEquals("卡神阿明", user.getNickname());
    }

    @Test
    public void shareSendsTheTopicsLink() throws Exception {
        TopicActivity topic = openTopic("新手討論區", "101");
        topic.findViewById(R.id.action_bar_right_icon).performClick();
        // The share icon starts a chooser wrapping an ACTION_SEND whose text has three lines: the
        // share link, the topic title and a sign-off.
        Intent send = shadowOf(topic).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://m.cardforum.example/share/forum/101/1\n新手請問第一張信用卡應該點揀？\n- CardForum",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
