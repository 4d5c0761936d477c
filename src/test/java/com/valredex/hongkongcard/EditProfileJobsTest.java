/*
 * Robolectric tests of the profile editor. edit() signs in, opens the user's own profile, taps
 * edit and starts the editor, waiting until the email field is filled from userinfo. Each test
 * then changes fields or the avatar and saves with the right bar icon. The checks cover both the
 * server's userinfo, read through me(), and HKC's current user. The avatar tests play the camera,
 * gallery and crop activities by hand: they write the photo file themselves and deliver each
 * result to the editor in order.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.*;
import com.valredex.hongkongcard.activity.*;
import com.valredex.hongkongcard.core.HKC;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EditProfileJobsTest extends JobsTestBase {

    private EditProfileActivity edit() throws Exception {
        login("demo@example.com", "password");
        ProfileActivity profile = ProfileJobsTest.ownProfile();
        click(profile.findViewById(R.id.edit_profile));
        EditProfileActivity edit = start(EditProfileActivity.class, started(profile));
        // An empty email field means userinfo has not loaded yet, and the form would still be
        // blank.
        waitFor(() -> ((TextView) edit.findViewById(R.id.textView_email)).getText().length() > 0);
        return edit;
    }

    private static JSONObject me() throws Exception {
        return api("userinfo").getJSONObject("response").getJSONObject("data");
    }

    @Test
    public void theFormComesFromUserinfoAndSavingStoresItOnTheServerAndInTheApp() throws Exception {
        EditProfileActivity edit = edit();
        assertEquals("demo@example.com", text(edit.findViewById(R.id.textView_email)));
        assertEquals("大文", text(edit.findViewById(R.id.editText_firstName)));
        assertTrue(((RadioButton) edit.findViewById(R.id.radioBtn_male)).isChecked());
        ((EditText) edit.findViewById(R.id.editText_lastName)).setText("張");
        ((EditText) edit.findViewById(R.id.editText_phone)).setText("55501234");
        ((RadioButton) edit.findViewById(R.id.radioBtn_female)).setChecked(true);
        click(bar(edit, R.id.action_bar_right_icon));
        waitFor(edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // A saved profile finishes with result code 1, not Activity.RESULT_OK.
        assertEquals(1, shadowOf(edit).getResultCode());
        JSONObject me = me();
        assertEquals("張", me.getString("last_name"));
        assertEquals("55501234", me.getString("tel"));
        assertEquals("F", me.getString("gender"));
        // The local user is updated as well as the server record.
        assertEquals("F", HKC.getCurrentUser().getGender());
    }

    @Test
    public void aPasswordThatDoesNotMatchItsConfirmationIsRefused() throws Exception {
        EditProfileActivity edit = edit();
        ((EditText) edit.findViewById(R.id.editText_password)).setText("newpass1");
        ((EditText) edit.findViewById(R.id.editText_confirmPassword)).setText("newpass2");
        click(bar(edit, R.id.action_bar_right_icon));
        // The mismatch is refused with a toast, and the editor stays open.
        waitFor(() -> "兩次輸入的密碼不相符。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        HKC.removeCurrentUser();
        // Signing in again with the old password shows the refused change never reached the
        // server.
        assertEquals("demo@example.com", login("demo@example.com", "password").getEmail());
    }

    @Test
    public void anAvatarFromTheCameraIsCroppedAndUploaded() throws Exception {
        EditProfileActivity edit = edit();
        click(edit.findViewById(R.id.textView_editAvatar));
        choose(0);
        Intent camera = started(edit);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera runs here, so the test writes the photo into the EXTRA_OUTPUT file itself
        // before returning RESULT_OK.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(photo);
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = started(edit);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop writes back over the same file the camera filled.
        assertEquals(photo, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        shadowOf(edit).receiveResult(crop, Activity.RESULT_CANCELED, null);
        // A cancelled crop is refused with a toast, since only a cropped picture may be uploaded.
        assertEquals("不能上傳未經裁剪的圖片", ShadowToast.getTextOfLatestToast());
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
        new File(photo.getPath()).delete(); // gone before it is saved
        click(bar(edit, R.id.action_bar_right_icon));
        // Saving after the cropped file is deleted is refused and the editor stays open, and
        // rewriting the file lets the next save go through.
        assertEquals("沒有找到圖片", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        writePhoto(photo);
        click(bar(edit, R.id.action_bar_right_icon));
        waitFor(edit::isFinishing);
        String icon = me().getString("present_icon");
        // The uploaded avatar gets a server URL ending in files/u, digits and .jpg, and the local
        // user holds the same URL.
        assertTrue(icon, icon.matches(".*/files/u\\d+\\.jpg"));
        assertEquals(icon, HKC.getCurrentUser().getPresentIconUrl());
    }

    @Test
    public void aGalleryPictureIsCroppedAsACopyAndResettingGoesBackToTheDefault() throws Exception {
        EditProfileActivity edit = edit();
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "holiday.jpg");
        picked.getParentFile().mkdirs();
        writePhoto(Uri.fromFile(picked));
        click(edit.findViewById(R.id.textView_editAvatar));
        choose(1);
        Intent gallery = started(edit);
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = started(edit);
        // The crop works on a copy: a different file of the same length, so the gallery original
        // is not the one cropped.
        File copy = new File(crop.getData().getPath());
        assertNotEquals(picked, copy);
        assertEquals(picked.length(), copy.length());
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);

        click(edit.findViewById(R.id.textView_resetAvatar));
        click(bar(edit, R.id.action_bar_right_icon));
        waitFor(edit::isFinishing);
        // Resetting after a crop makes the saved icon the server's default avatar.png.
        assertTrue(me().getString("present_icon").endsWith("/files/avatar.png"));
    }

    @Test
    public void aPictureThatCannotBeReadIsNotCropped() throws Exception {
        EditProfileActivity edit = edit();
        click(edit.findViewById(R.id.textView_editAvatar));
        choose(1);
        File gone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "gone.jpg");
        shadowOf(edit).receiveResult(started(edit), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        // The picked file was never written, so no crop starts and the can't-save toast is shown
        // instead.
        assertNull(started(edit));
        assertEquals("無法儲存相片。", ShadowToast.getTextOfLatestToast());
    }
}
