/*
 * Lets the signed-in user view and change their profile and avatar. onCreate fetches the profile
 * through ProfileRequest and fills the form, and the avatar link offers camera or gallery as the
 * image source. Either source passes through the system crop activity, whose result in
 * onActivityResult sets uploadFilePath and isChangedIcon. The action bar's right icon calls edit,
 * which reads the form, re-encodes an oversized image until it is at most 2,000,000 bytes, sends
 * everything with editProfile, and on success copies the values into HKC's current user before
 * finishing with result 1. The fields picUri and tempFileUri carry the image location between the
 * separate startActivityForResult round trips.
 */
package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ProfileRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.User;
import com.valredex.hongkongcard.utility.RealPathUtil;
import com.valredex.hongkongcard.view.IconTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class EditProfileActivity extends Activity {
    EditText
            passwordField,
            confirmPasswordField,
            lastNameField,
            firstNameField,
            phoneField;
    TextView
            editAvatarView,
            resetAvatarView,
            emailView,
            nicknameView;
    RadioGroup radioGroup_gender;
    ImageView avatarView;
    LinearLayout bottom_container;
    private ActionBar mActionBar;
    /**
     * The three request codes only need to differ from each other so that onActivityResult can
     * tell the camera, gallery and crop results apart.
     */
    static final private int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    static final private int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    static final private int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 300;
    /**
     * The file the camera is told to write into; onActivityResult reads the picture from here
     * rather than from the result intent.
     */
    private Uri tempFileUri;
    /**
     * The image handed to the crop activity; because performCrop also uses it as EXTRA_OUTPUT,
     * after a successful crop it points at the cropped file.
     */
    Uri picUri;
    /**
     * Set only after a successful crop; edit uploads a file only when this is non-null and
     * isChangedIcon is true.
     */
    private String uploadFilePath;
    private String realPath;
    /**
     * Sent to editProfile as the reset-to-default flag; set by the reset link and cleared again by
     * a later successful crop.
     */
    boolean default_icon = false;
    ProfileRequest request;
    ImageLoader imageLoader;
    DisplayImageOptions roundOptions;
    /**
     * Set by setPic, which both the reset link and a successful crop call; it gates the upload in
     * edit and the update of the cached icon URL on success.
     */
    private boolean isChangedIcon = false;
    User user;
    MaterialDialog preLoadingDialog, loadingDialog;
    /**
     * These four are fields rather than locals so the editProfile success callback can copy the
     * exact submitted values into the cached user.
     */
    private String lastName;
    private String firstName;
    private String phone;
    private String gender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        editAvatarView = (TextView) findViewById(R.id.textView_editAvatar);
        resetAvatarView = (TextView) findViewById(R.id.textView_resetAvatar);
        bottom_container = (LinearLayout) findViewById(R.id.bottom_container);
        emailView = (TextView) findViewById(R.id.textView_email);
        nicknameView = (TextView) findViewById(R.id.textView_nickName);
        passwordField = (EditText) findViewById(R.id.editText_password);
        confirmPasswordField = (EditText) findViewById(R.id.editText_confirmPassword);
        lastNameField = (EditText) findViewById(R.id.editText_lastName);
        firstNameField = (EditText) findViewById(R.id.editText_firstName);
        phoneField = (EditText) findViewById(R.id.editText_phone);
        radioGroup_gender = (RadioGroup) findViewById(R.id.radioGroup_gender);


        // The dialog cannot be cancelled and is dismissed in both getProfile callbacks, so the
        // form stays covered until the profile arrives or the request fails.
        preLoadingDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("載入中...")
                .cancelable(false)
                .build();
        preLoadingDialog.show();
        initActionBar();
        request = new ProfileRequest(this);

        imageLoader = ImageLoader.getInstance();
        // Avatars are stretched to the view, decoded as RGB_565 and drawn with a corner radius of
        // HKC.dp2px(50) pixels.
        roundOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(HKC.dp2px(50)))
                .build();
        User currentUser = HKC.getCurrentUser();
        // bottom_container is made visible only for users whose type is not "F"; for "F" it keeps
        // the visibility set in the layout.
        if (!currentUser.getUserType().equals("F")) {
            bottom_container.setVisibility(View.VISIBLE);
        }
        request.getProfile(new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                // The profile response is a map whose "user" entry holds the User that fills the
                // form.
                HashMap<String, Object> respObj = (HashMap) resp;
                user = (User) respObj.get("user");
                imageLoader.getInstance().displayImage(user.getPresentIconUrl(), avatarView, roundOptions);
                emailView.setText(user.getEmail());
                nicknameView.setText(user.getNickname());
                lastNameField.setText(user.getLastName());
                firstNameField.setText(user.getFirstName());
                phoneField.setText(user.getTel());
                // "M" and "F" check their own buttons and any other value checks the third button,
                // which matches the reverse mapping to "S" in edit.
                if (user.getGender().equals("M")) {
                    radioGroup_gender.check(R.id.radioBtn_male);
                } else if (user.getGender().equals("F")) {
                    radioGroup_gender.check(R.id.radioBtn_female);
                } else {
                    radioGroup_gender.check(R.id.radioBtn_secret);
                }
                preLoadingDialog.dismiss();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                preLoadingDialog.dismiss();
            }
        });
        editAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single-choice list with the first item preselected; index 0 launches the camera
                // and index 1 the gallery picker.
                MaterialDialog.Builder imageSelectBuilder = new MaterialDialog.Builder(EditProfileActivity.this);
                imageSelectBuilder
                        .title("相片來源")
                        .items(R.array.photo_tabs)
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                if (which == 0) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera needs a target file; if the picture folder cannot
                                    // be created, a toast is shown and the camera is not started.
                                    tempFileUri = getOutputMediaFileUri();
                                    if (tempFileUri == null) {
                                        HKC.toast("無法儲存相片。", Toast.LENGTH_SHORT);
                                        return true;
                                    }
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
                                    startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                                } else if (which == 1) {
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_PICK);
                                    startActivityForResult(
                                            Intent.createChooser(intent, "選擇圖片"),
                                            PICK_IMAGE_ACTIVITY_REQUEST_CODE);
                                }
                                return true;
                            }
                        })
                        .positiveText("確定")
                        .show();

            }
        });

        resetAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                default_icon = true;
                int path = R.drawable.default_avatar;
                setPic("drawable://", "" + path);
            }
        });
    }

    /**
     * Replaces the standard title with a custom view whose left icon leaves the screen and whose
     * right icon submits the form.
     */
    public void initActionBar() {
        mActionBar = getActionBar();
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.view_action_bar_main, null);
        TextView mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
        IconTextView mActionBarLeftIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_left_icon);
        IconTextView mActionBarRightIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon);

        mActionBarTitle.setText("修改會員資料");
        mActionBarLeftIcon.setText("\ue610");
        mActionBarRightIcon.setText("\ue613");

        mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });

        mActionBarRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit();
            }
        });

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Finishing without setResult gives the caller the default RESULT_CANCELED.
     */
    private void exit() {
        finish();
    }

    private void edit() {
        // The upload dialog cannot be cancelled; every early return and both callbacks dismiss it.
        loadingDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("上傳資料中...")
                .cancelable(false)
                .build();
        loadingDialog.show();
        String password = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        lastName = lastNameField.getText().toString();
        firstName = firstNameField.getText().toString();
        phone = phoneField.getText().toString();
        // Gender comes from the checked button's position in the group: index 0 gives "M", 1 gives
        // "F", and anything else keeps "S". When no button is checked, the id is -1, the lookup
        // yields no view, and indexOfChild returns -1, so the result is "S".
        gender = "S";
        int radioButtonID = radioGroup_gender.getCheckedRadioButtonId();
        View radioButton = radioGroup_gender.findViewById(radioButtonID);
        int i = radioGroup_gender.indexOfChild(radioButton);
        if (i == 0) {
            gender = "M";
        } else if (i == 1) {
            gender = "F";
        }

        File myFile = null;
        // A file is attached only after a completed crop; a reset alone sends no file.
        if (uploadFilePath != null && isChangedIcon) {
            myFile = new File(uploadFilePath);

            // Each pass decodes the current file and writes it back over itself as JPEG at quality
            // 70, then 68, 66 and so on, until the file is at most 2,000,000 bytes. For example, a
            // 2.5 MB file that drops to 1.2 MB at quality 70 ends the loop after one pass.
            int compressQuality = 70;
            //image compress if the image > 2MB
            while (myFile.length() > 2000000) {
                try {
                    Bitmap out = null;
                    File file = myFile;
                    try {
                        FileInputStream fis = new FileInputStream(file);
                        out = BitmapFactory.decodeStream(fis);
                        fis.close();
                    } catch (IOException e) {
                        HKC.log("image compress", e.toString());
                    }
                    FileOutputStream fos = new FileOutputStream(file.getPath());
                    try {
                        out.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } catch (Exception e) {
                    HKC.log("image compress", e.toString());
                }
                // The quality drops by 2 after every pass, including a pass that failed and was
                // only logged.
                compressQuality = compressQuality - 2;
            }
            if (myFile.length() > 2000000) {
                HKC.toast("上傳相片檔案不可超過2MB。", Toast.LENGTH_SHORT);
                loadingDialog.dismiss();
                return;
            }
        }
        // myFile is null when no new image is attached; default_icon tells the server whether to
        // fall back to the default avatar.
        request.editProfile(password, confirmPassword, lastName, firstName, phone, gender, myFile, default_icon, new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                loadingDialog.dismiss();
                HKC.toast("修改成功", Toast.LENGTH_SHORT);
                // The success response is the updated user record as a JSONObject.
                JSONObject userInfo = (JSONObject) resp;
                User currentUser = HKC.getCurrentUser();
                // The cached icon URL changes only when the avatar changed; an empty or missing
                // "present_icon" falls back to the fixed default-avatar address.
                if (isChangedIcon) {
                    String tempPresentIcon;
                    if (userInfo.optString("present_icon", "").equals("")) {
                        tempPresentIcon = "http://www.cardsite.example/images/sites/img_asset/default-avatar.png";
                    } else {
                        tempPresentIcon = userInfo.optString("present_icon", "http://www.cardsite.example/images/sites/img_asset/default-avatar.png");
                    }

                    currentUser.setPresentIconUrl(tempPresentIcon);
                }
                // Names, phone and gender in the cached user come from the submitted values, not
                // from the response.
                currentUser.setLastName(lastName);
                currentUser.setFirstName(firstName);
                currentUser.setTel(phone);
                currentUser.setGender(gender);
                HKC.setCurrentUser(currentUser);
                // Result code 1 (RESULT_FIRST_USER, not RESULT_OK, which is -1) tells the caller
                // the profile was saved.
                setResult(1);
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                loadingDialog.dismiss();
            }
        });

    }

    private static Uri getFileUri(File file) {
        return Uri.fromFile(file);
    }

    /**
     * Returns null when getOutputMediaFile cannot create the picture folder.
     */
    private static Uri getOutputMediaFileUri() {
        File file = getOutputMediaFile();
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Builds a path of the form Pictures/HongKongCard/IMG_yyyyMMdd_HHmmss.jpg on public storage
     * and creates only the folder, not the file. Two calls within the same second produce the same
     * name, so the later write replaces the earlier file. An unmounted storage state is only
     * logged, and the method carries on.
     */
    private static File getOutputMediaFile() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            HKC.log("upload", "sd card problem");
        }

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HongKongCard");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }

    private void setPic(String prefix, String path) {
        this.isChangedIcon = true;
        imageLoader.getInstance().displayImage(prefix + path, avatarView, roundOptions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera's result intent is ignored because the picture was written to tempFileUri.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                picUri = tempFileUri;
                performCrop();
            }

        } else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE
                && data != null && data.getData() != null) {
            // The helper used to turn the gallery URI into a file path is chosen by SDK level:
            // below 11, 11 to 18, or 19 and above.
            if (Build.VERSION.SDK_INT < 11) {
                realPath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, data.getData());
                // SDK >= 11 && SDK < 19
            } else if (Build.VERSION.SDK_INT < 19) {
                realPath = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());
                // SDK >= 19 (Android 4.4)
            } else {
                realPath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
            }

            // copy the picked image into the app's picture folder before cropping
            picUri = Uri.parse("file://" + realPath);
            // Cropping writes its output back to picUri, so working on a copy leaves the gallery
            // original untouched; if the copy cannot be made, the flow stops before cropping.
            File copyImage = getOutputMediaFile();
            if (copyImage == null || !saveFile(picUri, copyImage)) {
                HKC.toast("無法儲存相片。", Toast.LENGTH_SHORT);
                return;
            }
            picUri = getFileUri(copyImage);
            performCrop();

        } else if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // On success picUri holds the cropped image, whose path becomes the upload file; on
            // cancel the previous avatar state is kept.
            if (resultCode == Activity.RESULT_OK){
                this.default_icon = false;
                uploadFilePath = picUri.getPath();
                setPic("file://", uploadFilePath);
            }else{
                HKC.toast("不能上傳未經裁剪的圖片", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Requests a square 100 by 100 JPEG crop written back to picUri itself. Because return-data is
     * false, no bitmap comes back in the result intent, and onActivityResult reads the file
     * instead.
     */
    private void performCrop() {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        // call the standard crop action intent (the user device may not support it)
        //indicate image type and Uri
        cropIntent.setDataAndType(picUri, "image/*");
        //set crop properties
        cropIntent.putExtra("crop", "true");
        //indicate aspect of desired crop
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        //indicate output X and Y
        cropIntent.putExtra("outputX", 100);
        cropIntent.putExtra("outputY", 100);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
        //start the activity - we handle returning in onActivityResult
        startActivityForResult(cropIntent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Copies in 1 KB chunks and overwrites dest rather than appending. An I/O error ends the copy
     * and returns false; dest keeps whatever was written by then.
     */
    private boolean saveFile(Uri sourceUri, File dest) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        // The source is opened by its URI path, so this works only for file-scheme URIs such as
        // the one built from realPath.
        String sourceFilename = sourceUri.getPath();
        try {
            bis = new BufferedInputStream(new FileInputStream(sourceFilename));
            bos = new BufferedOutputStream(new FileOutputStream(dest, false));
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                // A failure while closing either stream also yields false, even after the whole
                // copy was written.
                return false;
            }
        }
        return true;
    }
}
