/*
 * Lets the user attach a photo from the camera or gallery and some text, shrinks the photo to at
 * most 2,000,000 bytes, and posts both through ShareRequest, finishing with RESULT_OK on success.
 * The image view and the second right action bar icon open the same photo source dialog. The
 * launched activity's result comes back in onActivityResult, which stores the photo's path in
 * uploadFilePath and previews it with setPic. tempFileUri, the camera's target file, survives
 * recreation through onSaveInstanceState and onCreate. A global layout listener detects the soft
 * keyboard from the layout's height, nudges the views up and broadcasts the change locally.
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
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ShareRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.utility.RealPathUtil;
import com.valredex.hongkongcard.view.IconTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareActivity extends Activity {
    // Action Bar
    private ActionBar mActionBar;
    private TextView mActionBarTitle;
    private IconTextView mActionBarLeftIcon;
    private IconTextView mActionBarRightIcon;
    private IconTextView mActionBarRightIcon2;

    private EditText share_content;
    private ImageView imageView_share;

    ShareRequest shareRequest;
    MaterialDialog loadingDialog;

    /**
     * Path of the photo to upload. It is null until a capture or pick succeeds, and the upload
     * button refuses to post while it is null.
     */
    private String uploadFilePath;
    /**
     * File the camera is told to write into. It is set just before the capture intent starts and
     * read back when that result arrives.
     */
    private Uri tempFileUri;

    /**
     * These request codes tell onActivityResult which of the two launched activities is returning.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 200;


    /**
     * Prevents registering the layout listener twice and tells onDestroy whether there is one to
     * remove.
     */
    private boolean keyboardListenersAttached = false;
    private ViewGroup rootLayout;

    /**
     * Last reported keyboard state, so each show or hide is handled and broadcast once rather than
     * on every layout pass.
     */
    private boolean isKeyboardShow = false;

    /**
     * Both are rewritten by the layout listener on each pass, and onShowKeyboard reads
     * rootViewHeight.
     */
    int heightDiff;
    int rootViewHeight;

    /**
     * Infers the keyboard from how much shorter the root layout is than the whole window. Example:
     * window 1920, layout 1700 and content top 220 give a difference of 220, which is not above
     * the top, so the keyboard counts as hidden. A layout of 1000 gives 920, so the keyboard
     * height is 920 - 220 = 700.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {

            heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();

            int contentViewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
            rootViewHeight = rootLayout.getHeight();

            // LocalBroadcastManager delivers only to receivers in this app's process. The show
            // event carries the height under the extra KeyboardHeight.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ShareActivity.this);

            // A difference no larger than the content view's top offset is only the bars above the
            // content, so it counts as no keyboard.
            if (heightDiff <= contentViewTop) {
                if (isKeyboardShow) {
                    onHideKeyboard();

                    Intent intent = new Intent("KeyboardWillHide");
                    broadcastManager.sendBroadcast(intent);
                }
            } else {
                if (!isKeyboardShow) {
                    int keyboardHeight = heightDiff - contentViewTop;
                    onShowKeyboard(keyboardHeight);

                    Intent intent = new Intent("KeyboardWillShow");
                    intent.putExtra("KeyboardHeight", keyboardHeight);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // The camera may outlive this screen; the file it writes is kept in the saved state.
        if (savedInstanceState != null) tempFileUri = savedInstanceState.getParcelable("tempFileUri");

        share_content = (EditText) findViewById(R.id.share_content);
        imageView_share = (ImageView) findViewById(R.id.imageView_share);
        imageView_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Item 0 launches the camera into a new file and item 1 a picker for any image
                // type. Each result returns to onActivityResult under its matching request code.
                MaterialDialog dialog = new MaterialDialog.Builder(ShareActivity.this)
                        .title("相片來源")
                        .items(R.array.photo_tabs)
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                if(which==0) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    tempFileUri = getOutputMediaFileUri();
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
                                    // When no output file could be made, only the toast appears
                                    // and the camera is not started. The intent already holds the
                                    // null extra but is dropped.
                                    if (tempFileUri == null) HKC.toast("未能建立相片檔案。", Toast.LENGTH_SHORT);
                                    else startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                                }
                                else if(which==1){
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_PICK);
                                    startActivityForResult(Intent.createChooser(intent,"選擇圖片"), PICK_IMAGE_ACTIVITY_REQUEST_CODE);
                                }
                                return true;
                            }
                        })
                        .positiveText("確定")
                        .show();


            }
        });

        shareRequest = new ShareRequest(this);
        // Shown while compressing and uploading and not cancelable, so every path out of the
        // upload click has to dismiss it.
        loadingDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("上傳資料中...")
                .cancelable(false)
                .build();

        // attachKeyboardListeners looks up rootLayout in the inflated layout, so it must run after
        // setContentView.
        initActionBar();
        attachKeyboardListeners();
    }


    /**
     * Replaces the default title and home icon with a custom view. The left icon closes the
     * screen, the first right icon uploads, and the second right icon picks a photo.
     */
    public void initActionBar() {
        mActionBar = getActionBar();

        View mCustomView = LayoutInflater.from(this).inflate(R.layout.view_action_bar_main, null);
        // get the custom bar views
        mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
        mActionBarLeftIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_left_icon);
        mActionBarRightIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon);
        mActionBarRightIcon2 = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon_2);

        mActionBarTitle.setText("分享優惠");
        mActionBarLeftIcon.setText("\ue610");
        mActionBarRightIcon.setText("\ue613");
        mActionBarRightIcon2.setText("\ue600");
        mActionBarRightIcon2.setVisibility(View.VISIBLE);
        mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mActionBarRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each outcome below dismisses it: no photo yet, still too large after
                // compression, and both callbacks of the post.
                loadingDialog.show();

                if(uploadFilePath==null){
                    loadingDialog.dismiss();
                    HKC.toast("請先提供優惠相片", Toast.LENGTH_SHORT);
                }
                else {

                    File myFile = new File(uploadFilePath);

                    // Quality starts at 70 and drops by 2 per pass. At most 36 passes run (70, 68,
                    // ..., 0) before the loop condition ends it.
                    int compressQuality = 70;
                    // stop once the quality cannot be lowered any further
                    while(myFile.length()>2000000 && compressQuality >= 0) {
                        try {
                            Bitmap myBitmap = null;
                            try {
                                // Each pass decodes the file the previous pass wrote, so losses
                                // add up. The result goes to a copy in the cache, so the picked
                                // or captured file itself is kept as it was.
                                FileInputStream inputStream = new FileInputStream(myFile);
                                myBitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                            } catch (FileNotFoundException e) {
                                HKC.log("image compress", e.toString());
                            }
                            // A file that cannot be decoded stays as it is, too large to upload.
                            if (myBitmap == null) break;
                            // Every pass writes this same cache file. The bitmap was fully decoded
                            // before the output stream opens, so rewriting the file a pass just
                            // read does not disturb that pass.
                            File compressed = new File(getCacheDir(), "share.jpg");
                            FileOutputStream outputStream = new FileOutputStream(compressed);
                            myBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, outputStream);
                            outputStream.flush();
                            outputStream.close();
                            myFile = compressed;

                        } catch (Exception e) {
                            // Any other failure in a pass is only logged. The loop still lowers
                            // the quality and tries again.
                            Log.e("image compress", e.toString());
                        }
                        compressQuality -=2;
                    }

                    // 2,000,000 bytes is the limit the toast calls 2MB. Reaching here means even
                    // quality 0 did not fit, or the photo could not be decoded.
                    if(myFile.length()>2000000){
                        HKC.toast("上傳相片檔案不可超過2MB。", Toast.LENGTH_SHORT);
                        loadingDialog.dismiss();
                    }
                    else {

                        // Posts the trimmed text together with either the original file, when it
                        // was already small enough, or the compressed cache copy.
                        shareRequest.postShare(share_content.getText().toString().trim(), myFile, new MyCallback() {
                            @Override
                            public void onSuccess(Object resp) {
                                loadingDialog.dismiss();
                                Intent returnIntent = new Intent();
                                // RESULT_OK with an empty intent tells the calling screen that a
                                // share was posted.
                                setResult(RESULT_OK, returnIntent);
                                HKC.toast("已成功分享優惠。", Toast.LENGTH_SHORT);
                                finish();
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                loadingDialog.dismiss();
                                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }

            }
        });

        mActionBarRightIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MaterialDialog dialog = new MaterialDialog.Builder(ShareActivity.this)
                        .title("相片來源")
                        .items(R.array.photo_tabs)
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                if(which==0) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    tempFileUri = getOutputMediaFileUri();
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
                                    if (tempFileUri == null) HKC.toast("未能建立相片檔案。", Toast.LENGTH_SHORT);
                                    else startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                                }
                                else if(which==1){
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_PICK);
                                    startActivityForResult(Intent.createChooser(intent,"選擇圖片"), PICK_IMAGE_ACTIVITY_REQUEST_CODE);
                                }

                                return true;
                            }
                        })
                        .positiveText("確定")
                        .show();

            }
        });



        // hide android default
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);

        // add the custom view to the action bar
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Moves the text box's top, and both edges of the image, up by a third of the keyboard height;
     * for example, 600 px gives 200 px. The image keeps its height, while the text box grows
     * taller by that amount. The positions are set on the views directly, not through layout
     * params.
     */
    protected void onShowKeyboard(int keyboardHeight) {
        isKeyboardShow = true;

        int footerBottom = rootViewHeight-HKC.dp2px(200)-100;

        share_content.setTop(share_content.getTop()-keyboardHeight/3);
        imageView_share.setTop(imageView_share.getTop() - keyboardHeight / 3);

        imageView_share.setBottom(imageView_share.getBottom() - keyboardHeight / 3);
    }

    /**
     * Only clears the flag, which lets the next keyboard appearance be handled again. The views
     * moved by onShowKeyboard are not moved back here.
     */
    protected void onHideKeyboard() {
        isKeyboardShow = false;
    }

    /**
     * A second call returns early, so the listener is registered at most once per activity.
     */
    protected void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }

        rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        keyboardListenersAttached = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key onCreate reads, so a camera result that arrives after the activity
        // was recreated still finds its file.
        outState.putParcelable("tempFileUri", tempFileUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // rootLayout is only assigned when the listener is attached, so this flag also keeps the
        // removal from touching an unset layout.
        if (keyboardListenersAttached) {
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A cancelled capture leaves the previous uploadFilePath as it was.
            if (resultCode == RESULT_OK) {
                // Image captured and saved to fileUri specified in the Intent


                uploadFilePath = tempFileUri.getPath();

                setPic(uploadFilePath);

            }
        }
        else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A cancelled or empty pick leaves the previous photo and path in place.
            if (data != null && data.getData()!=null) {

                // The picked content URI is turned into a filesystem path. RealPathUtil has a
                // separate method for each API level band: below 11, 11 to 18, and 19 or later.
                String realPath;
                // SDK < API11
                if (Build.VERSION.SDK_INT < 11)
                    realPath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, data.getData());

                    // SDK >= 11 && SDK < 19
                else if (Build.VERSION.SDK_INT < 19)
                    realPath = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());

                    // SDK >= 19 (Android 4.4)
                else
                    realPath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());

                uploadFilePath = realPath;

                setPic(uploadFilePath);


            }
        }
    }


    private Uri getOutputMediaFileUri() {
        File mediaFile = getOutputMediaFile();
        // Null when there is no folder for the photo, so the camera is not opened.
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    private File getOutputMediaFile() {

        File mediaStorageDir, mediaFile;
        // An unmounted card is only logged, and the method still goes on to build the folder. If
        // mkdirs then fails, null is returned.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            HKC.log("upload", "sd card problem");
        }

        mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HongKongCard");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_"+ timeStamp +".jpg";
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + imageFileName);
        return mediaFile;
    }

    private void setPic(String path) {
        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        imageLoader.displayImage("file://" + path, imageView_share, options);
    }

}
