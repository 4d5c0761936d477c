/*
 * Robolectric tests of the share offers list, its comments screen, the like check box and the
 * screen for posting a new share with a photo. shareList opens the list from the left menu and
 * waits for its three rows. Several tests then tap a row or bar icon, build the next screen from
 * the intent that tap started, and hand its result back with returnTo so the list updates. Some
 * tests stage timing on purpose: a like answered after its row view was reused, and a tap on the
 * more row before the first page arrives. Others remove a photo file before sending, or rebuild a
 * screen between taking a photo and getting the result.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;
import com.valredex.hongkongcard.activity.*;
import com.valredex.hongkongcard.activity.MainActivity;
import org.junit.Test;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ShareJobsTest extends JobsTestBase {

    static ListView shareList(MainActivity main) throws Exception {
        tapLeft(main, "分享優惠");
        ListView list = main.findViewById(R.id.main_fragment_container).findViewById(R.id.listview);
        // Waits for all three shares so rows can be read by index.
        waitFor(() -> count(list) == 3);
        return list;
    }

    @Test
    public void listOpensCommentsWhereACommentIsPostedAndShownBackInTheList() throws Exception {
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        ListView list = shareList(main);
        // Row 2 is share 201, which starts with 12 comments.
        assertTrue(texts(row(list, 2)).contains("查看全部 12 則回應"));
        tapRow(list, 2);
        Intent toComments = started(main);
        ShareCommentActivity comments = start(ShareCommentActivity.class, toComments);
        ListView commentList = comments.findViewById(R.id.listview);
        waitFor(() -> count(commentList) == 10);
        assertTrue(texts(row(commentList, 2)).contains("幾時完？"));
        ((EditText) comments.findViewById(R.id.editText_comment)).setText("  我都想去  ");
        click(comments.findViewById(R.id.imageView_send));
        waitFor(() -> count(commentList) == 11);
        assertTrue(texts(row(commentList, commentList.getAdapter().getCount() - 1)).contains("我都想去"));
        // The server's count rises from 12 to 13.
        assertEquals(13, api("appshare/show?share_id=201").getJSONObject("response").getInt("comment_count"));

        comments.onBackPressed();
        // After going back, the returned result makes the list row show the new count and the
        // newest comment.
        returnTo(main, toComments, comments);
        waitFor(() -> texts(row(list, 2)).contains("查看全部 13 則回應"));
        assertTrue(texts(row(list, 2)).contains("我都想去"));
    }

    @Test
    public void likingNeedsLoginAndALikeTogglesOnTheServer() throws Exception {
        MainActivity main = launchToMain();
        ListView list = shareList(main);
        CheckBox like = row(list, 0).findViewById(R.id.chkBox_like);
        like.performClick();
        waitFor(() -> true);
        assertEquals(main.getString(R.string.require_login), ShadowToast.getTextOfLatestToast());
        // Without a login the like is refused and the box is unchecked again.
        assertFalse(like.isChecked());

        login("demo@example.com", "password");
        like.performClick();
        waitFor(() -> text(row(list, 0).findViewById(R.id.textView_like_count)).equals("1個正評"));
        assertTrue(like.isChecked());
        assertTrue(liked(203));
        like.performClick();
        waitFor(() -> text(row(list, 0).findViewById(R.id.textView_like_count)).equals("0個正評"));
        assertFalse(liked(203));
    }

    @Test
    public void aLikeAnsweredAfterItsRowWasReusedLeavesTheRowToItsNewShare() throws Exception {
        login("demo@example.com", "password");
        ListView list = shareList(launchToMain());
        // The row view is kept so it can be passed to getView as the recycled view for another
        // share.
        View view = row(list, 0);
        ((CheckBox) view.findViewById(R.id.chkBox_like)).performClick();
        list.getAdapter().getView(2, view, list); // scrolled before the answer: share 201, whose picture fails
        waitFor(() -> text(row(list, 0).findViewById(R.id.textView_like_count)).equals("1個正評"));
        // The reused view shows share 201's count of 2, not the like result meant for the first
        // share.
        assertEquals("2個正評", text(view.findViewById(R.id.textView_like_count)));
        // The progress indicator is still hidden, even though share 201's picture fails.
        waitFor(() -> view.findViewById(R.id.image_progress).getVisibility() == View.GONE);
    }

    private static boolean liked(int share) throws Exception {
        return api("appshare/show?share_id=" + share).getJSONObject("response").getJSONObject("data").getBoolean("liked");
    }

    @Test
    public void olderCommentsArePutBeforeTheNewestUntilTheFirstIsShown() throws Exception {
        MainActivity main = launchToMain();
        ListView list = shareList(main);
        tapRow(list, 2);
        ShareCommentActivity comments = start(ShareCommentActivity.class, started(main));
        ListView commentList = comments.findViewById(R.id.listview);
        waitFor(() -> count(commentList) == 10);
        // Without a login the comment bar at the bottom stays hidden.
        assertEquals(View.GONE, comments.findViewById(R.id.relativeLayout_bottom).getVisibility());
        // Two header rows, the second being the more row at position 1 that is tapped below.
        assertEquals(2, commentList.getHeaderViewsCount());
        click(row(commentList, 1));
        waitFor(() -> count(commentList) == 12);
        // Once the first comment is shown the more row is dropped, leaving one header; 10 plus 2
        // older comments makes 12.
        assertEquals(1, commentList.getHeaderViewsCount());
        assertTrue(texts(row(commentList, 1)).contains("好抵！"));
        assertTrue(texts(row(commentList, 3)).contains("幾時完？"));
    }

    @Test
    public void moreTappedBeforeTheFirstPageArrivesStillLeadsToTheOlderComments() throws Exception {
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        tapRow(shareList(main), 2);
        ShareCommentActivity comments = Robolectric.buildActivity(ShareCommentActivity.class, started(main)).create().get();
        ListView commentList = comments.findViewById(R.id.listview);
        View more = row(commentList, 1);
        more.performClick(); // the first page is still on its way
        waitFor(() -> comments.findViewById(R.id.relativeLayout_bottom).getVisibility() == View.VISIBLE
                && more.findViewById(R.id.progressbar_loading).getVisibility() == View.GONE);
        // If the early tap found nothing to load, the more row is still there and is tapped again;
        // either way the list must reach 12.
        if (commentList.getHeaderViewsCount() == 2) click(more);
        waitFor(() -> count(commentList) == 12);
    }

    @Test
    public void olderCommentsFetchedAfterANewOneShowEachOnceWithTheNewOneLast() throws Exception {
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        tapRow(shareList(main), 2);
        ShareCommentActivity comments = start(ShareCommentActivity.class, started(main));
        ListView commentList = comments.findViewById(R.id.listview);
        waitFor(() -> count(commentList) == 10);
        ((EditText) comments.findViewById(R.id.editText_comment)).setText("我都想去");
        click(comments.findViewById(R.id.imageView_send));
        waitFor(() -> count(commentList) == 11);
        click(row(commentList, 1)); // the older page now overlaps a comment already shown
        // Two older comments are added, 11 to 13, and the set below fails on any text shown twice.
        waitFor(() -> count(commentList) == 13);
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int i = commentList.getHeaderViewsCount(); i < commentList.getAdapter().getCount(); i++) {
            assertTrue(shown.add(texts(row(commentList, i))));
        }
        assertTrue(texts(row(commentList, commentList.getAdapter().getCount() - 1)).contains("我都想去"));
    }

    @Test
    public void aNewShareIsRefusedWithoutAPhotoAndPostedWithOne() throws Exception {
        login("ming@example.com", "password2");
        MainActivity main = launchToMain();
        ListView list = shareList(main);
        click(bar(main, R.id.action_bar_right_icon));
        Intent toShare = started(main);
        ShareActivity share = start(ShareActivity.class, toShare);
        ((EditText) share.findViewById(R.id.share_content)).setText("百貨公司九五折 ");
        // Sending without a photo is refused with a toast and the screen stays open.
        click(bar(share, R.id.action_bar_right_icon));
        assertEquals("請先提供優惠相片", ShadowToast.getTextOfLatestToast());
        assertFalse(share.isFinishing());

        click(bar(share, R.id.action_bar_right_icon_2));
        // Option 0 of the photo source chooser starts the camera; option 1, used further down,
        // picks an existing file.
        choose(0);
        Intent camera = started(share);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the URI passed in EXTRA_OUTPUT, so the test writes the photo there
        // itself.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(photo);
        shadowOf(share).receiveResult(camera, Activity.RESULT_OK, null);
        new java.io.File(photo.getPath()).delete(); // gone before it is posted
        click(bar(share, R.id.action_bar_right_icon));
        // A photo file that has gone is refused with its own toast, and the screen stays open.
        assertEquals("沒有找到圖片", ShadowToast.getTextOfLatestToast());
        assertFalse(share.isFinishing());
        writePhoto(photo);
        click(bar(share, R.id.action_bar_right_icon));
        waitFor(share::isFinishing);
        assertEquals("已成功分享優惠。", ShadowToast.getTextOfLatestToast());

        returnTo(main, toShare, share);
        // The new share is placed first, taking the list from 3 to 4 rows.
        waitFor(() -> count(list) == 4);
        assertTrue(texts(row(list, 0)).contains("卡神阿明 百貨公司九五折"));
    }

    @Test
    public void aPickedPhotoOver2MBIsSentAsASmallerCopy() throws Exception {
        login("ming@example.com", "password2");
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "motion.jpg");
        writePhoto(Uri.fromFile(photo));
        try (FileOutputStream out = new FileOutputStream(photo, true)) {
            out.write(new byte[2_100_000]); // what a motion photo keeps after its picture
        }
        // The original bytes are kept to prove a smaller copy is sent while the picked file is
        // left unchanged.
        byte[] kept = Files.readAllBytes(photo.toPath());
        ShareActivity share = start(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class));
        click(bar(share, R.id.action_bar_right_icon_2));
        choose(1);
        // The picker's answer carries the file URI as its data.
        shadowOf(share).receiveResult(started(share), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        click(bar(share, R.id.action_bar_right_icon));
        waitFor(share::isFinishing);
        assertEquals("已成功分享優惠。", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(kept, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void aPhotoTakenWhileTheShareScreenWasRebuiltIsShared() throws Exception {
        login("ming@example.com", "password2");
        ActivityController<ShareActivity> c = Robolectric.buildActivity(ShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)).setup();
        click(bar(c.get(), R.id.action_bar_right_icon_2));
        choose(0);
        Intent camera = started(c.get());
        writePhoto(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The result arrives at the rebuilt activity, which must still find the photo it asked the
        // camera to write.
        c.recreate();
        shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
        click(bar(c.get(), R.id.action_bar_right_icon));
        waitFor(c.get()::isFinishing);
        assertEquals("已成功分享優惠。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCommentsScreenComesBackAfterTurningThePhone() throws Exception {
        MainActivity main = launchToMain();
        tapRow(shareList(main), 1);
        ActivityController<ShareCommentActivity> c = Robolectric.buildActivity(ShareCommentActivity.class, started(main)).setup();
        // The share in row 1 has two comments.
        waitFor(() -> count(c.get().findViewById(R.id.listview)) == 2);
        c.recreate();
        ListView again = c.get().findViewById(R.id.listview);
        waitFor(() -> count(again) == 2);
        // The rebuilt screen reloads the same comments into its new list.
        assertTrue(texts(row(again, 2)).contains("星期五用唔用得？"));
    }
}
