/*
 * Robolectric tests of writing a new forum topic. Each test goes through newTopic, which signs in,
 * opens a forum category from the left menu and taps its new-topic icon. It then builds the
 * started CreateTopicActivity and waits until the category spinner has loaded. Sending takes two
 * steps: the right icon shows a preview dialog, and the dialog's positive button posts. The tests
 * then check the toast, the topic list once the result reaches MainActivity, image upload into the
 * text and the draft kept across visits.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.valredex.hongkongcard.activity.CreateTopicActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.fragment.TopicListFragment;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.TopicCategory;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 4: creating a topic. */
public class CreateTopicTest extends ForumTestBase {
    @Test
    public void aPostedTopicShowsInTheListOfItsCategory() throws Exception {
        MainActivity main = launchToMain();
        CreateTopicActivity create = newTopic(main, "新手討論區").get();
        Fragment list = section(main);
        // Opened from a category's list, the spinner starts on that list's category.
        assertEquals("新手入門", ((TopicCategory) spinner(create).getSelectedItem()).getRangeName());
        type(create, "第一次申請", "請問\n點揀");
        create.findViewById(R.id.action_bar_right_icon).performClick();
        WebView preview = (WebView) dialogView(R.id.dialog_post_preview_webview);
        String shown = shadowOf(preview).getLastLoadDataWithBaseURL().data;
        // The preview turns each newline of the content into a <br/> break.
        assertTrue(shown.contains("請問<br/>點揀") && shown.contains("img{ max-width: 100%;")); // images fit the screen
        answer(DialogAction.POSITIVE);
        waitFor(create::isFinishing);
        toast("已成功發表主題。");

        // The list is checked only after the create screen's result reaches MainActivity, and the
        // new topic is expected at position 1.
        shadowOf(main).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        waitFor(() -> rows(list).getCount() > 1 && rows(list).getItemAtPosition(1) instanceof Topic
                && "第一次申請".equals(((Topic) rows(list).getItemAtPosition(1)).getTitle()));
        assertEquals("新手入門 ▼", text(main, R.id.action_bar_title));
        // The category holds three topics once the new one is counted.
        assertEquals(3, ids(list).size());
    }

    @Test
    public void aTopicNeedsACategoryAndItsFields() throws Exception {
        CreateTopicActivity create = newTopic(launchToMain(), "全部討論").get();
        // From the all-topics list no category is chosen, so the spinner sits on its placeholder
        // and sending is refused.
        assertEquals("選擇分類", ((TopicCategory) spinner(create).getSelectedItem()).getRangeName());
        type(create, "標題", "內容");
        send(create);
        toast("請選擇分類");

        spinner(create).setSelection(1);
        // With a real category but an empty title, the missing-parameter message is toasted and
        // the screen stays open.
        type(create, "", "內容");
        send(create);
        toast("缺少參數 title。");
        assertFalse(create.isFinishing());
    }

    @Test
    public void aPickedImageIsUploadedIntoTheText() throws Exception {
        CreateTopicActivity create = newTopic(launchToMain(), "新手討論區").get();
        File big = File.createTempFile("big", ".jpg"), small = File.createTempFile("small", ".png");
        // At one byte over two million bytes, this file is refused with the over-2MB toast when
        // picked.
        Files.write(big.toPath(), new byte[2000001]);
        Files.write(small.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        pick(create, big);
        toast("上傳相片檔案不可超過2MB。");
        pick(create, small);
        // The whole content becomes one img tag whose src is the server's files/u-plus-digits .png
        // URL for the uploaded picture.
        waitFor(() -> text(create, R.id.create_topic_content).matches("<img src=\"" + server().baseUrl() + "files/u\\d+\\.png\" />"));
    }

    @Test
    public void theDraftIsKeptBetweenVisits() throws Exception {
        MainActivity main = launchToMain();
        ActivityController<CreateTopicActivity> first = newTopic(main, "新手討論區");
        type(first.get(), "草稿", "未寫完");
        // Leaving by the back icon and destroying the screen must keep the typed title and content
        // for the next newTopic.
        first.get().findViewById(R.id.action_bar_left_icon).performClick();
        first.pause().stop().destroy();

        CreateTopicActivity again = newTopic(main, "新手討論區").get();
        assertEquals("草稿", text(again, R.id.create_topic_title));
        assertEquals("未寫完", text(again, R.id.create_topic_content));
    }

    /** A member opens the category and taps its new-topic icon. */
    private static ActivityController<CreateTopicActivity> newTopic(MainActivity main, String category) throws Exception {
        // Signs in on every call, so the draft test signs in twice.
        login("demo@example.com", "password");
        open(main, category, TopicListFragment.class);
        main.findViewById(R.id.action_bar_right_icon_2).performClick();
        ActivityController<CreateTopicActivity> create =
                Robolectric.buildActivity(CreateTopicActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // More than one spinner entry means the categories have arrived beside the first item.
        waitFor(() -> spinner(create.get()).getCount() > 1);
        return create;
    }

    /** Taps the picture icon and picks that file in the chooser. */
    private static void pick(Activity a, File image) {
        a.findViewById(R.id.action_bar_right_icon_2).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The picture icon starts a chooser whose wrapped intent is ACTION_PICK, and the reply
        // carries the file's URI as if the user had chosen it.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** Confirms the preview. */
    private static void send(Activity a) {
        // The right icon only opens the preview, and the positive button is what sends.
        a.findViewById(R.id.action_bar_right_icon).performClick();
        answer(DialogAction.POSITIVE);
    }

    private static Spinner spinner(Activity a) {
        return a.findViewById(R.id.create_topic_category);
    }

    private static void type(Activity a, String title, String content) {
        ((EditText) a.findViewById(R.id.create_topic_title)).setText(title);
        ((EditText) a.findViewById(R.id.create_topic_content)).setText(content);
    }
}
