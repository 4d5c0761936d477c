/*
 * Reports a post through the topic page's script bridge, first as a guest, who gets a login toast
 * and no new screen, then as a member. The report screen refuses an empty text with the server's
 * missing-parameter message and stays open. The newest feedback entry on the server is then read
 * to check type, topic, text and the post's address.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.valredex.hongkongcard.activity.ReportActivity;
import com.valredex.hongkongcard.activity.TopicActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 6: reporting a post. */
public class ReportTest extends ForumTestBase {
    @Test
    public void aMemberReportsAPostWithItsAddress() throws Exception {
        TopicActivity topic = openTopic("新手討論區", "101");
        String postId = post("101", 1, 1).getString("post_id");
        bridge(topic).reportPost(postId);
        toast("請先登入為會員");
        assertNull(shadowOf(topic).getNextStartedActivity());

        login("demo@example.com", "password");
        bridge(topic).reportPost(postId);
        ReportActivity report = next(topic, ReportActivity.class);
        assertEquals(View.INVISIBLE, report.findViewById(R.id.action_bar_right_icon_2).getVisibility());
        report.findViewById(R.id.action_bar_right_icon).performClick();
        toast("缺少參數 content。");
        assertFalse(report.isFinishing());

        ((EditText) report.findViewById(R.id.report_content)).setText("賣廣告");
        report.findViewById(R.id.action_bar_right_icon).performClick();
        // Sending finishes asynchronously, so the wait lasts until the screen finishes before the
        // toast is read.
        waitFor(report::isFinishing);
        toast("本網站已經收到您的投訴，並會盡快處理，謝謝。");
        JSONArray all = api("feedback").getJSONArray("data");
        // The newest feedback is last in the list, so the entry sent here is read from the end.
        JSONObject sent = all.getJSONObject(all.length() - 1);
        assertEquals("1", sent.getString("type"));
        assertEquals("101", sent.getString("object"));
        assertEquals("賣廣告", sent.getString("content"));
        // The address joins the topic id with the reported post id as the p parameter.
        assertEquals("http://www.forum-site.example/forum/forum_show.php?id=101&p=" + postId, sent.getString("ourl"));
    }
}
