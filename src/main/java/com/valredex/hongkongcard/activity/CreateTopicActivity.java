/*
 * Runs a screen for composing a forum topic: the user picks a category from a spinner, types a
 * title and body, can add uploaded images, previews the body as HTML in a WebView dialog and then
 * submits it. onCreate takes starting values from the launching intent or the saved instance
 * state, but a draft stored in Realm under one fixed log id overrides them. onPause writes the
 * current fields back as that draft, and a successful post clears it. The category list loads
 * asynchronously, so the spinner selection is only applied inside that load's callback. Line
 * breaks become <br/> both in the preview and in the posted body.
 */
package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.adapter.TopicCategoryAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ForumRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.model.TopicCategory;
import com.valredex.hongkongcard.model.TopicCreateLog;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.utility.RealPathUtil;
import com.valredex.hongkongcard.view.IconTextView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.util.LinkedHashMap;

public class CreateTopicActivity extends Activity {

    /**
     * Request code for the image picker, matched again in onActivityResult.
     */
    private static final int PICK_IMAGE = 1;
    private ActionBar mActionBar;

    private Spinner mSpinner;
    private EditText mTitleEditText;
    private EditText mContentEditText;

    /**
     * Category passed in under the "category" key; it is used only to preselect the spinner once
     * the list arrives, and it stays null when absent.
     */
    private Category category;
    private TopicCategoryAdapter mSpinnerAdapter;

    private MaterialDialog previewDialog;
    private LinearLayout dialogContainer;
    /**
     * Non-cancelable progress dialog shared by the category load, posting and image upload; each
     * path shows it and dismisses or hides it in both callbacks.
     */
    MaterialDialog loadingDialog;

    private WebView previewWebview;

    private static final String SELECTED_INDEX = "selected_index";
    private static final String TITLE = "title";
    private static final String CONTENT = "content";

    /**
     * Fixed key for the single draft record: saveHistory upserts it and clearHistory deletes it,
     * so at most one draft exists.
     */
    private static final String LOG_ID = "1";

    /**
     * Spinner position to restore; -1 means nothing to restore, and getCategory rewrites it when a
     * category was passed in.
     */
    private int selectedIndex;

    private String title;
    private String content;
    private GA ga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = null;

        // Saved instance state is used on recreation; onSaveInstanceState never writes "category",
        // so after recreation category is null and the stored index decides the selection.
        if(savedInstanceState == null)  {
            bundle = this.getIntent().getExtras();
        } else{
            bundle = savedInstanceState;
        }

        // A category whose catId is "-1" is later matched by range id instead of cat id; see
        // getCategory.
        if (bundle.containsKey("category")) {
            category = Category.make(bundle.getBundle("category"));
            HKC.log(category.getRangeId()+" "+ category.getCatId() + " "+category.getName());
        } else {
            category = null;
        }

        this.ga = new GA((HKC) this.getApplicationContext());
        this.ga.send("新增主題");

        // Defaults leave the fields empty and the selection unset when a key is missing.
        selectedIndex = bundle.getInt(SELECTED_INDEX, -1);
        title = bundle.getString(TITLE, "");
        content = bundle.getString(CONTENT, "");

        Realm realm = null;
        try{
            realm = Realm.getInstance(this);
            RealmQuery<TopicCreateLog> query =  realm.where(TopicCreateLog.class);
            query.equalTo("logId", LOG_ID);

            RealmResults<TopicCreateLog> results  = query.findAll();
            HKC.log(results.size()+"----------------");
            // A stored draft takes precedence over the bundle values; since onPause saves the same
            // fields, after a rotation both sources normally hold the same text.
            if(results.size() > 0){
                TopicCreateLog log = results.first();
                selectedIndex = log.getSelectedIndex();
                title = log.getTitle();
                content = log.getContent();
            }

        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        setContentView(R.layout.activity_create_topic);

        mSpinner = (Spinner) findViewById(R.id.create_topic_category);
        mTitleEditText = (EditText) findViewById(R.id.create_topic_title);
        mContentEditText = (EditText) findViewById(R.id.create_topic_content);

        mSpinnerAdapter = new TopicCategoryAdapter(this);
        mSpinner.setAdapter(mSpinnerAdapter);
        initActionBar();
        loadingDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("載入中...")
                .cancelable(false)
                .build();

        // Fields are filled before the category load starts, since only the spinner waits on the
        // network.
        mTitleEditText.setText(title);
        mContentEditText.setText(content);

        // Must run after loadingDialog is built, because getCategory shows it immediately.
        getCategory();

        previewDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_post_preview, false)
                .positiveText("確定送出")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The dialog is dismissed before posting so that createPost's loading
                        // dialog is not stacked over the preview.
                        super.onPositive(dialog);
                        dialog.dismiss();
                        createPost();
                    }
                }).build();


        // References kept for previewDialog(), which loads HTML into the WebView, and for
        // onDestroy, which tears it down.
        View view = previewDialog.getCustomView();
        dialogContainer = (LinearLayout) view.findViewById(R.id.dialog_container);
        previewWebview = (WebView) view.findViewById(R.id.dialog_post_preview_webview);


        WebSettings websettings = previewWebview.getSettings();
        websettings.setSupportZoom(false);
        websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        websettings.setJavaScriptEnabled(true);
        websettings.setAppCacheEnabled(true);
        websettings.setUseWideViewPort(true);
        websettings.setLoadWithOverviewMode(true);
        websettings.setDisplayZoomControls(false);  //Hide the on-screen zoom controls

        // Loading a blank page when the preview closes leaves the hidden WebView with no rendered
        // content.
        previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                previewWebview.loadUrl("about:blank");
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate, though a Realm draft written in onPause replaces
        // them there.
        outState.putInt(SELECTED_INDEX, mSpinner.getSelectedItemPosition());
        outState.putString(TITLE, mTitleEditText.getText().toString());
        outState.putString(CONTENT, mContentEditText.getText().toString());

        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a full HTML page around the body text and shows it in the preview dialog. Only line
     * breaks are converted; the rest of the text goes in unchanged, so tags the user typed or that
     * uploadImage appended (such as <img>) render as markup.
     */
    public void previewDialog() {
        String escapedString = mContentEditText.getText().toString();
        // "\r\n" is tried first, so a CRLF pair becomes one <br/>, not two; for example "a\r\nb"
        // becomes "a<br/>b".
        escapedString = escapedString.replaceAll("(\\r\\n|\\r|\\n|\\n\\r)", "<br/>");

        String content = "<html><head>" +
                "<meta name=\"viewport\" content=\"user-scalable=no, width=device-width, initial-scale=1, maximum-scale=1\">" +
                "<style type=\"text/css\"> " +
                "body{margin: 10px;} " +
                "img{ max-width: 100%; margin: 3px 0px; } " +
                ".mod_quote-box{ margin:0; padding:0; " +
                "margin:0px 0px 10px 0px; width: 99%; word-wrap: break-word; font-size: 12px;  border: 1px solid #bdc3c7; } " +
                ".mod_quote-header { background-color: #F0F0F0; padding: 5px; } " +
                ".mod_quote-body { color: #666666; padding: 5px; font-size: 14px; } " +
                "</style>" +
                "</head><body>" +
                escapedString +
                "</body></html>";

        previewWebview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        previewDialog.show();
    }

    /**
     * Replaces the default action bar with a custom view: the left icon closes the screen, the
     * first right icon opens the preview, and the second right icon, made visible here, opens the
     * image picker.
     */
    public void initActionBar() {
        mActionBar = getActionBar();

        LayoutInflater inflater = LayoutInflater.from(this);
        View mCustomView  = inflater.inflate(R.layout.view_action_bar_main, null);
        final TextView mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
        final IconTextView mActionBarLeftIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_left_icon);
        final IconTextView mActionBarRightIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon);
        final IconTextView mActionBarRightIcon2 = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon_2);

        mActionBarTitle.setText("發表主題");
        mActionBarLeftIcon.setText("\ue610");
        mActionBarRightIcon.setText("\ue613");
        mActionBarRightIcon2.setText("\ue600");
        mActionBarRightIcon2.setVisibility(View.VISIBLE);

        mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
        mActionBarRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewDialog();
            }
        });
        mActionBarRightIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The picker result comes back to onActivityResult under PICK_IMAGE.
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, "選擇圖片"), PICK_IMAGE);

            }
        });

        // The custom view is shown only after home and title display are turned off.
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Loads the topic categories into the spinner. Index 0 is always a hint entry with "-99" ids,
     * which createPost rejects, so the real categories start at index 1.
     */
    private void getCategory() {
        loadingDialog.show();

        ForumRequest request = new ForumRequest(this);
        request.topicCategory(new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                loadingDialog.dismiss();
                LinkedHashMap<String, TopicCategory> topicCategoryList = (LinkedHashMap<String, TopicCategory>)resp;
                // Clearing first keeps a repeated load from duplicating entries.
                mSpinnerAdapter.clear();

                TopicCategory hintCategory = new TopicCategory();
                hintCategory.setRangeId("-99");
                hintCategory.setCatId("-99");
                hintCategory.setRangeName("選擇分類");
                mSpinnerAdapter.addItem(hintCategory);
                mSpinnerAdapter.addItemList(topicCategoryList);
                mSpinnerAdapter.notifyDataSetChanged();


                // A passed-in category overrides the restored index. The search starts at 1 to
                // skip the hint and takes the first match; with no match the index stays 0. For
                // example, a category with rangeId "5" and catId "-1" selects the first entry
                // whose rangeId is "5".
                if(category!=null){
                    selectedIndex = 0;
                    for(int i = 1; i< mSpinnerAdapter.getCount(); i++){
                        TopicCategory topicCategory = (TopicCategory)mSpinnerAdapter.getItem(i);

                        if(category.getCatId().equals("-1")) {
                            if(category.getRangeId().equals(topicCategory.getRangeId())){
                                selectedIndex = i;
                                break;
                            }
                        }else{
                            if(category.getCatId().equals(topicCategory.getCatId())){
                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                }

                // Index 0, -1, or an index beyond a shorter list leaves the spinner's selection
                // untouched, which after a fresh load is the hint entry.
                if(selectedIndex > 0 && selectedIndex < mSpinnerAdapter.getCount()){
                    mSpinner.setSelection(selectedIndex);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                loadingDialog.dismiss();
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });


    }
    /**
     * The draft is saved each time the screen leaves the foreground. After a successful post,
     * clearHistory has already blanked the fields and set index 0 before finish, so the draft
     * written here is empty.
     */
    @Override
    public void onPause() {
        HKC.log("onPause");
        saveHistory();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Views are detached and the WebView destroyed so the preview does not outlive the
        // activity. The dialogs are dismissed last to avoid leaking their windows; the preview's
        // dismiss listener is dropped first, as it would load a page into the destroyed WebView.
        dialogContainer.removeAllViews();
        if(previewWebview != null){
            previewWebview.destroy();
        }
        if(previewDialog != null){
            previewDialog.setOnDismissListener(null);
            previewDialog.dismiss();
        }

        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }
    private void exit(){
        finish();
    }

    /**
     * Writes the current spinner position, title and content as the draft. copyToRealmOrUpdate
     * replaces any record with the same logId, so repeated pauses overwrite one record.
     */
    private void saveHistory(){
        HKC.log("saveHistory");

        Realm realm = null;
        try{
            realm = Realm.getInstance(this);
            TopicCreateLog log = new TopicCreateLog();
            log.setLogId(LOG_ID);
            log.setSelectedIndex(mSpinner.getSelectedItemPosition());
            log.setTitle(mTitleEditText.getText().toString());
            log.setContent(mContentEditText.getText().toString());

            HKC.log("log ------" + log.getSelectedIndex());

            realm.beginTransaction();
            realm.copyToRealmOrUpdate(log);
            realm.commitTransaction();

        } finally {
            if (realm != null) {
                realm.close();
            }
        }

    }

    /**
     * Blanks the form, selects the hint entry, and deletes the stored draft inside a write
     * transaction.
     */
    private void clearHistory() {

        mTitleEditText.setText("");
        mContentEditText.setText("");
        mSpinner.setSelection(0);

        Realm realm = null;
        try{
            realm = Realm.getInstance(this);

            RealmQuery<TopicCreateLog> query = realm.where(TopicCreateLog.class);
            query.equalTo("logId", LOG_ID);
            final RealmResults<TopicCreateLog> results = query.findAll();

            realm.beginTransaction();
            results.clear();
            realm.commitTransaction();

        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Sends the topic to the selected category. The hint entry, or no selection at all, only shows
     * a prompt to choose a category and sends nothing.
     */
    private void createPost() {
        // With no categories loaded the spinner has no selection (-1), which counts as none chosen.
        TopicCategory category = mSpinner.getSelectedItemPosition() < 0 ? null : (TopicCategory)mSpinnerAdapter.getItem(mSpinner.getSelectedItemPosition());


        if(category == null || category.getRangeId().equals("-99") ) {
            HKC.toast("請選擇分類", Toast.LENGTH_SHORT);
        }else{

            loadingDialog.show();
            String title = mTitleEditText.getText().toString();
            String content = mContentEditText.getText().toString();
            // Uses the same line-break conversion as the preview, so the posted markup matches
            // what was previewed.
            content = content.replaceAll("(\\r\\n|\\r|\\n|\\n\\r)", "<br/>");

            ForumRequest request = new ForumRequest(this);

            request.create(category.getCatId(), category.getRangeId(), title, content, new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    loadingDialog.dismiss();

                    // Reads the spinner again at response time to build the result extras, rather
                    // than reusing the category that was sent.
                    TopicCategory category = (TopicCategory)mSpinnerAdapter.getItem(mSpinner.getSelectedItemPosition());

                    Intent returnIntent = new Intent();
                    // The caller receives the category and range ids of the new topic with
                    // RESULT_OK.
                    returnIntent.putExtra("category_id", category.getCatId());
                    returnIntent.putExtra("range_id", category.getRangeId());
                    setResult(RESULT_OK, returnIntent);
                    HKC.toast("已成功發表主題。", Toast.LENGTH_SHORT);
                    // The draft is cleared before finish so that the next visit starts from an
                    // empty form.
                    clearHistory();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not checked; a pick that returns no data or no URI is ignored.
        if(requestCode == PICK_IMAGE && data != null && data.getData() != null ) {

            String path = "";
            // The content URI is resolved to a file path by a RealPathUtil helper chosen by API
            // level, and the path is handed to uploadImage.
            if (Build.VERSION.SDK_INT < 11) {
                //SDK < API11
                path = RealPathUtil.getRealPathFromURI_BelowAPI11(this, data.getData());
            }else if (Build.VERSION.SDK_INT < 19) {//API11 to API18
                path = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());
            }else {
                //API19 (Android 4.4) and above
                path = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
            }

            uploadImage(path);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uploads the picked file and appends the returned address to the body as an <img> tag at the
     * end of the text. A null path makes the File constructor throw, and the catch below reports
     * it. A file that does not exist has length 0, so it passes the size check.
     */
    private void uploadImage(String path) {
        try{

            File myFile = new File(path);

            // The limit is 2,000,000 bytes, so a 2,000,001-byte file is refused with the 2MB
            // message and no request is sent.
            long maxFileSize = 2000000;
            if ( myFile.length() > maxFileSize ) {
                HKC.toast("上傳相片檔案不可超過2MB。", Toast.LENGTH_SHORT);
            }else{
                loadingDialog.show();
                ForumRequest request = new ForumRequest(this);
                request.uploadImage(myFile, new MyCallback() {

                    @Override
                    public void onSuccess(Object resp) {
                        loadingDialog.hide();
                        String result = (String)resp;
                        // An empty response string counts as a failed upload. Any other value
                        // becomes the image src, which the preview then renders.
                        if(result.isEmpty()){
                            HKC.toast("上傳圖片失敗", Toast.LENGTH_SHORT);
                        }else{
                            mContentEditText.append("<img src=\""+result+"\" />");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        loadingDialog.hide();
                        HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                    }
                });
            }

        }catch (Exception ex){
            // Any exception thrown while building the file or starting the request ends here with
            // an image-not-found message.
            HKC.toast("找不到圖片", Toast.LENGTH_SHORT);
        }

    }


}
