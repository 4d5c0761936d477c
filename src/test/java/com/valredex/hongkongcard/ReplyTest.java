/*
 * Robolectric tests that drive the reply screen from the topic view, opened either by the reply
 * button or by the page's script bridge. Each test types text, previews it, confirms, then checks
 * the toast and the stored post through the forum API. Every test logs in through a base class
 * helper before acting. The send helper ties the three steps of a submission together, so each
 * test only supplies the text. The checks follow one post to the server and back into the topic
 * screen, whose page URL records which page to reload.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.ReplyActivity;
import com.valredex.hongkongcard.activity.ShareDirectActivity;
import com.valredex.hongkongcard.activity.TopicActivity;
import com.valredex.hongkongcard.activity.fragment.TopicListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 5: replying and editing. */
public class ReplyTest extends ForumTestBase {
    @Test
    public void aReplyOpensTheTopicOnThePageThatHoldsIt() throws Exception {
        // The first reply is made as a second member, so the login that follows switches accounts
        // before the topic is opened as demo.
        login("ming@example.com", "password2");
        MainActivity main = launchToMain();
        reply(main, "104", "銅鑼灣店都有");
        login("demo@example.com", "password");
        TopicActivity topic = openTopic(main, open(main, "綜合討論區", TopicListFragment.class), "104");
        // Before demo's reply the topic fits on one page, so the URL names page 1 of 1.
        assertTrue(pageUrl(topic).contains("&page=1&total_page=1&"));

        topic.findViewById(R.id.topic_list_reply_btn).performClick();
        ReplyActivity reply = next(topic, ReplyActivity.class);
        assertEquals("回覆主題", text(reply, R.id.action_bar_title));
        assertFalse(reply.findViewById(R.id.reply_title_edittext).isEnabled());
        // The newline typed here comes back as a <br/> inside a single paragraph, as the assertion
        // below checks.
        send(reply, "旺角店都唔錯\n推介");
        toast("您已成功回覆。");
        // The new reply is the first post on page 2, which is why the reload below must move to
        // page 2 of 2.
        assertEquals("<p>旺角店都唔錯<br/>推介</p>", post("104", 2, 0).getString("content"));

        // Handing the reply screen's result back to the topic is what makes it reload. The URL
        // then carries the new last page, the login flag and the jump to the bottom.
        shadowOf(topic).receiveResult(reply.getIntent(), shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        assertTrue(pageUrl(topic), pageUrl(topic).contains("&page=2&total_page=2&is_logging_in=1&is_go_to_bottom=1"));
    }

    @Test
    public void aQuoteGoesAboveTheReply() throws Exception {
        login("demo@example.com", "password");
        TopicActivity topic = openTopic("新手討論區", "103");
        // Quoting through the bridge opens the reply screen with the quoted HTML shown in its own
        // container above the text field.
        bridge(topic).quote("<div class=\"quote\">可能係收入證明唔夠。</div>");
        ReplyActivity reply = next(topic, ReplyActivity.class);
        assertEquals(1, ((FrameLayout) reply.findViewById(R.id.reply_quote_container)).getChildCount());
        ((EditText) reply.findViewById(R.id.reply_content)).setText("同意");
        // The right action bar icon opens the preview dialog rather than sending, so both web
        // views exist for the checks below.
        reply.findViewById(R.id.action_bar_right_icon).performClick();
        WebView quoted = (WebView) ((FrameLayout) reply.findViewById(R.id.reply_quote_container)).getChildAt(0);
        WebView preview = (WebView) dialogView(R.id.dialog_post_preview_webview);
        assertFalse(quoted.getSettings().getJavaScriptEnabled() || preview.getSettings().getJavaScriptEnabled()); // another's post runs no script here
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("img{ max-width: 100%;")); // images fit the screen
        answer(DialogAction.POSITIVE);
        toast("您已成功回覆。");
        // The stored content wraps the quote, then the reply in a reply-content div, all inside
        // one paragraph.
        assertEquals("<p><div class=\"quote\">可能係收入證明唔夠。</div><div class=\"reply-content\"><p>同意</p></div></p>",
                post("103", 2, 1).getString("content"));
    }

    @Test
    public void theAuthorEditsTheTopicAndHisRepliesOnly() throws Exception {
        login("demo@example.com", "password");
        TopicActivity topic = openTopic("新手討論區", "101");
        // Editing with the topic's own id edits its first post, so the title field is enabled,
        // which it is not for a reply.
        bridge(topic).edit_post("101", "", "我諗住申請第一張信用卡，大家有咩建議？");
        ReplyActivity edit = next(topic, ReplyActivity.class);
        assertEquals("修改主題", text(edit, R.id.action_bar_title));
        assertTrue(edit.findViewById(R.id.reply_title_edittext).isEnabled());
        ((EditText) edit.findViewById(R.id.reply_title_edittext)).setText("第一張信用卡點揀？");
        send(edit, "大家有咩建議？");
        toast("您已成功修改主題。");
        assertEquals("第一張信用卡點揀？", api("forums/content?id=101").getJSONObject("topic").getString("title"));
        assertEquals("<p>大家有咩建議？</p>", post("101", 1, 0).getString("content"));

        // Post 3 on page 1 is demo's own reply and post 1 belongs to someone else. Their ids are
        // read from the server so the edits below aim at real posts.
        String mine = post("101", 1, 3).getString("post_id"), others = post("101", 1, 1).getString("post_id");
        bridge(topic).edit_post(mine, "", "如果有穩定收入，可以試下白金卡。");
        edit = next(topic, ReplyActivity.class);
        assertEquals("修改回覆", text(edit, R.id.action_bar_title));
        send(edit, "有穩定收入就試白金卡。");
        toast("您已成功修改回覆。");
        assertEquals("<p>有穩定收入就試白金卡。</p>", post("101", 1, 3).getString("content"));

        bridge(topic).edit_post(others, "", "新手建議揀免年費、現金回贈嘅卡。");
        edit = next(topic, ReplyActivity.class);
        send(edit, "新手建議揀免年費。");
        // Editing another member's post is refused with a toast, and the edit screen is left open.
        toast("只可以修改自己的文章。");
        assertFalse(edit.isFinishing());
    }

    @Test
    public void offersPrivilegesAndBlogsTakeAFirstComment() throws Exception {
        login("demo@example.com", "password");
        launchToMain();
        // Each deep link goes through ShareDirectActivity, which starts the item's own screen. The
        // test builds that screen itself from the intent that was started.
        for (String item : new String[] {"welcomeoffer/2102", "privilege/3102", "blog/4102"}) {
            ShadowToast.reset(); // the toast waited for below is this item's, not the last one's
            Activity link = Robolectric.buildActivity(ShareDirectActivity.class, new Intent().putExtra("url", "hkcard://" + item))
                    .setup().get();
            Intent show = shadowOf(link).getNextStartedActivity();
            Activity page = Robolectric.buildActivity(Class.forName(show.getComponent().getClassName()).asSubclass(Activity.class), show)
                    .setup().get();
            page.findViewById(R.id.reply_btn).performClick();
            send(next(page, ReplyActivity.class), "想知多啲");
            toast("您已成功回覆。");
            String topics = api("forums?category_id=3&limit=50").getJSONArray("data").toString();
            // Replacing the slash turns blog/4102 into the fragment
            // "object_type":"blog","object_id":"4102", so the check finds a category 3 topic bound
            // to that exact item.
            assertTrue(topics, topics.contains("\"object_type\":\"" + item.replace("/", "\",\"object_id\":\"") + "\""));
        }
    }

    /** Types the text, previews it and sends it. */
    private static void send(ReplyActivity reply, String text) {
        ((EditText) reply.findViewById(R.id.reply_content)).setText(text);
        // This opens the preview, not the post itself. Only the positive answer in the dialog
        // sends it.
        reply.findViewById(R.id.action_bar_right_icon).performClick();
        answer(DialogAction.POSITIVE);
    }
}
