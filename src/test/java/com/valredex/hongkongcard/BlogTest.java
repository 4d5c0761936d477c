/*
 * Robolectric tests of the blog screens, driven from the main screen's menu against the test
 * server. They list blog entries for all categories and for one category. They open an entry for a
 * result, so its new reply count comes back to the list row. They follow and unfollow an author
 * through the page's JavaScript bridge. They also open an entry from an hkcard link to bookmark
 * it, start the photo grid and reply. Server state is read back through serverGet, so each check
 * sees what the app actually sent.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.valredex.hongkongcard.activity.*;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.model.*;

import androidx.test.platform.app.InstrumentationRegistry;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class BlogTest extends OffersTestBase {
    @Test
    public void listAllThenByCategory() throws Exception {
        MainActivity main = launchToMain();
        ListView all = rows(menu(main, "博客"), 5);
        // The first entry of the unfiltered list is article 4101.
        assertEquals("4101", ((Blog) all.getAdapter().getItem(0)).getArticleId());
        ListView dining = rows(menu(main, "博客", "飲食"), 1);
        // The adapter holds one more item than there are entries, so a count of two means the
        // dining category has exactly one blog.
        assertEquals(1, dining.getAdapter().getCount() - 1);
        Blog blog = (Blog) dining.getAdapter().getItem(0);
        assertEquals("中環五間抵食午餐", blog.getTitle());
        assertEquals("0", blog.getCommentCount());
    }

    @Test
    public void replyCountComesBackToTheList() throws Exception {
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        ListView dining = rows(menu(main, "博客", "飲食"), 1);
        dining.performItemClick(dining.getAdapter().getView(0, null, dining), 0, 0);
        // The row opens the blog for a result, and that result is what later carries the reply
        // count back to MainActivity.
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        BlogActivity blog = page(BlogActivity.class, opened.intent);
        replyFrom(blog, "好文！");
        // The server already counts the reply here, before MainActivity has been handed anything.
        assertEquals("1", serverGet("blog?category=dining").getJSONArray("data").getJSONObject(0).getString("reply"));
        shadowOf(main).receiveResult(opened.intent, shadowOf(blog).getResultCode(), shadowOf(blog).getResultIntent());
        // Once the result is delivered, the row's own Blog object reports one comment.
        assertEquals("1", ((Blog) dining.getAdapter().getItem(0)).getCommentCount());
    }

    @Test
    public void followAndUnfollowTheAuthor() throws Exception {
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        BlogActivity blog = page(BlogActivity.class, tapRow(main, rows(menu(main, "博客", "飲食"), 1), 0));
        JSONObject data = pageData(blog);
        assertFalse(data.getJSONObject("author_user").getBoolean("is_followed"));
        BlogActivity.WebAppInterface page = (BlogActivity.WebAppInterface) bridge(blog);
        // Calls go through fromPage as the page's script would make them, and the activity answers
        // by loading onSuccessFollow with the new follow state.
        fromPage(() -> page.follow(data.optString("author_id")));
        waitFor(() -> lastJs(blog).equals("javascript:onSuccessFollow(true);"));
        assertEquals(blog.getString(R.string.follow_success), ShadowToast.getTextOfLatestToast());
        assertTrue(serverGet("follows").toString().contains("旅遊達人Kitty"));
        fromPage(() -> page.unFollow(data.optString("author_id")));
        waitFor(() -> lastJs(blog).equals("javascript:onSuccessFollow(false);"));
        assertFalse(serverGet("follows").toString().contains("旅遊達人Kitty"));
    }

    @Test
    public void aFollowAnsweredAfterLeavingTheBlogStillSucceeds() throws Exception {
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        BlogActivity blog = page(BlogActivity.class, tapRow(main, rows(menu(main, "博客", "飲食"), 1), 0));
        ((BlogActivity.WebAppInterface) bridge(blog)).follow(pageData(blog).optString("author_id"));
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(blog); // left before the answer
        // The follow request was sent before the destroy, and its success toast must still appear
        // afterwards.
        waitFor(() -> blog.getString(R.string.follow_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void guestCannotFollow() throws Exception {
        MainActivity main = launchToMain();
        BlogActivity blog = page(BlogActivity.class, tapRow(main, rows(menu(main, "博客"), 1), 0));
        fromPage(() -> ((BlogActivity.WebAppInterface) bridge(blog)).follow("2"));
        // Without a login the follow is refused with a toast, and the page is still answered
        // through onSuccessResponse.
        assertEquals(blog.getString(R.string.require_login), ShadowToast.getTextOfLatestToast());
        assertTrue(lastJs(blog).startsWith("javascript:onSuccessResponse("));
    }

    @Test
    public void linkedBlogBookmarkPhotosAndReply() throws Exception {
        login("demo@example.com", "password");
        int flags = RuntimeEnvironment.getApplication().getApplicationInfo().flags;
        BlogActivity blog = page(BlogActivity.class, link("hkcard://blog/4103"));
        // Opening from a link must leave the application's flags as they were read before the blog
        // started.
        assertEquals(flags, blog.getApplicationInfo().flags);
        assertEquals("手機簽賬全攻略", text(blog, R.id.action_bar_title).toString());
        click(blog, R.id.bookmark_btn);
        // The bookmark button shows its icon glyph as text, so waiting for the changed glyph means
        // the favourite was saved, which the server's favourites list then confirms.
        waitFor(() -> "\ue602".contentEquals(text(blog, R.id.bookmark_btn)));
        assertTrue(serverGet("favorites/all").toString().contains("手機簽賬全攻略"));

        click(blog, R.id.photo_btn);
        waitFor(() -> shadowOf(blog).peekNextStartedActivity() != null);
        assertEquals(ImageGridActivity.class.getName(), shadowOf(blog).getNextStartedActivity().getComponent().getClassName());
        // showImage from the page starts an activity that carries the tapped file name as
        // selected_image.
        fromPage(() -> ((BlogActivity.WebAppInterface) bridge(blog)).showImage("x.png"));
        waitFor(() -> shadowOf(blog).peekNextStartedActivity() != null);
        assertEquals("x.png", shadowOf(blog).getNextStartedActivity().getStringExtra("selected_image"));

        // Opened from a link, the blog has no count to raise: the reply still goes through.
        replyFrom(blog, "收藏了");
        // RESULT_OK is set even though no list started this blog for a result.
        assertEquals(Activity.RESULT_OK, shadowOf(blog).getResultCode());
    }
}
