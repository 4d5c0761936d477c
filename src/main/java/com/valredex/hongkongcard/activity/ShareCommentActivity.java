/*
 * Shows one share's comment thread and lets a logged-in user add to it. The list can carry up to
 * two header rows: one for the share's own author and text when that text is non-empty, and a
 * "more" row when the reply count is above 10. onCreate loads the first page, and each tap on the
 * "more" row loads the next page. Both loads read and advance the shared currentPage. A successful
 * post appends the new comment and raises the share's reply count. Leaving through back or the
 * left action-bar icon calls updateComment first, which attaches the last up to three comments to
 * the share and returns it as a RESULT_OK result.
 */
package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.adapter.ShareCommentListAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ShareRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Share;
import com.valredex.hongkongcard.model.ShareComment;
import com.valredex.hongkongcard.view.IconTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ShareCommentActivity extends Activity{


  private ActionBar mActionBar;

  private IconTextView mActionBarLeftIcon;

  private IconTextView mActionBarRightIcon;

  private IconTextView mActionBarRightIcon2;

  private TextView mActionBarTitle;

  Share share;
  ListView mListView;
  EditText editText_comment;
  ImageView imageView_send;
  TextView emptyView;
  RelativeLayout relativeLayout_bottom;
  ShareCommentListAdapter mListAdapter;
  ShareRequest request;
  MaterialDialog loadingDialog;
  int currentPage = 1;
  View header;
  TextView textView_content;
  TextView textView_time;
  View headerMore;
  ImageView imageView_add;
  ProgressBar progressbar_loading;
  ImageView avatar;

  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

    // Saved state is read first and is filled under the same "item" key, so a recreated activity
    // keeps the latest share, including a reply count raised by posting, rather than the copy from
    // the launching intent.
    Bundle finalBundle = null == savedInstanceState
        ? getIntent().getExtras()
        : savedInstanceState;

    if (finalBundle.containsKey("item")) {
      share = finalBundle.getParcelable("item");
    }

    setContentView(R.layout.activity_share_comment);

    // The dialog cannot be cancelled by the user, so it stays up until a post callback dismisses
    // it.
    loadingDialog = new MaterialDialog.Builder(this)
      .progress(true, 0)
      .content("上傳資料中...")
      .cancelable(false)
      .build();

    initActionBar();

    mListAdapter = new ShareCommentListAdapter(this);
    mListView = (ListView) findViewById(R.id.listview);
    emptyView = (TextView) findViewById(R.id.emptyView);

    editText_comment = (EditText) findViewById(R.id.editText_comment);
    imageView_send = (ImageView) findViewById(R.id.imageView_send);
    relativeLayout_bottom = (RelativeLayout) findViewById(R.id.relativeLayout_bottom);

    // One request object serves the initial load, the "more" loads and posting.
    request = new ShareRequest(this);

    ImageLoader mImageLoader = ImageLoader.getInstance();
    // These are the avatar options: a corner radius of 20dp converted to pixels, the view cleared
    // before each load, and RGB_565 at 2 bytes per pixel instead of ARGB_8888's 4.
    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new RoundedBitmapDisplayer(HKC.dp2px(20)))
        .build();


    // The share's own text is shown as a comment-style first row only when it is non-empty.
    // Without that row, the success callback below falls back to the empty view.
    if (!share.getContent().equals("")){

      header = getLayoutInflater().inflate(R.layout.share_comment_list_row, null);
      textView_content = (TextView) header.findViewById(R.id.textView_content);
      textView_time = (TextView) header.findViewById(R.id.textView_time);
      avatar = (ImageView) header.findViewById(R.id.avatar);
      View border_bottom = header.findViewById(R.id.border_bottom);

      border_bottom.setVisibility(View.VISIBLE);

      // The nickname and content are joined into one HTML string, so the nickname renders bold and
      // coloured and any markup in the content is interpreted too.
      textView_content.setText(Html.fromHtml("<strong><font color=\"#4057a2\">" +share.getAuthor().getNickname()+"</font></strong> "+ share.getContent()));
      textView_time.setText(share.getPublishTime());

      mImageLoader.displayImage(share.getAuthor().getPresentIconUrl(), avatar, options);

      header.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (!HKC.isLoggedIn()) {
            HKC.toast(ShareCommentActivity.this.getString(R.string.require_login), Toast.LENGTH_SHORT);
          }else {
            Intent intent = new Intent(ShareCommentActivity.this, ProfileActivity.class);
            intent.putExtra("user", share.getAuthor());
            startActivity(intent);
          }
        }
      });

      // Headers are added not selectable, and before setAdapter is called further down.
      mListView.addHeaderView(header, null, false);
    }

    // For example, a reply count of 11 adds the "more" row, while 10 or fewer add none and leave
    // headerMore null.
    if (share.getReplyCount()>10){
      headerMore = getLayoutInflater().inflate(R.layout.more_share_comment_list_header, null);

      imageView_add = (ImageView) headerMore.findViewById(R.id.imageView_add);
      progressbar_loading = (ProgressBar) headerMore.findViewById(R.id.progressbar_loading);

      headerMore.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The spinner replaces the add icon while the request runs. The icons are swapped back
          // on error, or on success when further pages remain.
          progressbar_loading.setVisibility(View.VISIBLE);
          imageView_add.setVisibility(View.GONE);

          // Uses the shared currentPage, which every successful load sets to the page after the one
          // it got. After the initial page 1, the first tap fetches page 2.
          request.getShareComment(share.getShareId(), currentPage, new MyCallback() {
            @Override
            @SuppressWarnings("unchecked")

            public void onSuccess(Object resp) {

              HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
              LinkedHashMap<String, ShareComment> shareCommentList = (LinkedHashMap<String, ShareComment>) respObj.get("shareCommentList");
              int current_page = (int) respObj.get("current_page");
              int total_page = (int) respObj.get("total_page");

              // If the page returned is the last one, for example 3 of 3, the "more" row is
              // removed and the spinner is not reset. Otherwise the row becomes tappable again.
              if (total_page<=current_page){
                mListView.removeHeaderView(headerMore);
              }else {
                progressbar_loading.setVisibility(View.GONE);
                imageView_add.setVisibility(View.VISIBLE);
              }

              // The keys are copied to an array only to test whether the page had any comments.
              String[] listString = shareCommentList.keySet().toArray(new String[shareCommentList.size()]);
              if (listString.length>0){
                mListAdapter.updateItemList(shareCommentList);
                mListAdapter.notifyDataSetChanged();
              }
              currentPage = current_page + 1;

            }

            @Override
            public void onError(int errorCode, String errorMsg) {

              HKC.toast(errorMsg, Toast.LENGTH_SHORT);
              progressbar_loading.setVisibility(View.GONE);
              imageView_add.setVisibility(View.VISIBLE);
            }
          });
        }
      });

      mListView.addHeaderView(headerMore, null, false);
    }

    // The first load uses currentPage 1. Its success replaces the share with the server's version,
    // which later posts and updateComment then use.
    request.getShareComment(share.getShareId(), currentPage, new MyCallback() {
      @Override
      @SuppressWarnings("unchecked")

      public void onSuccess(Object resp) {

        HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
        share = (Share) respObj.get("share");
        LinkedHashMap<String, ShareComment> shareCommentList = (LinkedHashMap<String, ShareComment>) respObj.get("shareCommentList");
        int current_page = (int) respObj.get("current_page");
        int total_page = (int) respObj.get("total_page");

        // headerMore is null when the reply count was 10 or less, so it is removed only if it was
        // created.
        if (total_page<=current_page && headerMore!=null){
          mListView.removeHeaderView(headerMore);
        }

        // An empty page adds nothing but still advances currentPage past the page it got.
        String[] listString = shareCommentList.keySet().toArray(new String[shareCommentList.size()]);
        if (listString.length>0){
          mListAdapter.addItemList(shareCommentList);
          mListAdapter.notifyDataSetChanged();
        }
        currentPage = current_page + 1;

        // With no content header, the empty view shows whenever the adapter holds no comments.
        if (share.getContent().equals("")){
          mListView.setEmptyView(emptyView);
        }

        // The comment bar is made visible only for a logged-in user, and only after the first page
        // arrives.
        if (HKC.isLoggedIn()){
          relativeLayout_bottom.setVisibility(View.VISIBLE);
        }

      }

      @Override
      public void onError(int errorCode, String errorMsg) {

        HKC.toast(errorMsg, Toast.LENGTH_SHORT);

      }
    });

    mListView.setAdapter(mListAdapter);



    imageView_send.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The input is trimmed, so an empty or whitespace-only entry does nothing.
        String comment = editText_comment.getText().toString().trim();

        if (!comment.equals("")){

          // The send icon is disabled and the dialog shown so a second tap cannot post again while
          // the request runs. Both callbacks undo this.
          imageView_send.setEnabled(false);
          loadingDialog.show();

          request.postShareComment(share.getShareId(), comment, new MyCallback() {
            @Override
            public void onSuccess(Object resp) {

              loadingDialog.dismiss();

              JSONObject respObj = (JSONObject) resp;

              ShareComment shareComment = ShareComment.make(respObj);
              mListAdapter.addItem(shareComment);
              // Raising the reply count keeps the share handed back by updateComment in step with
              // the post.
              share.setReplyCount(share.getReplyCount() + 1);

              mListAdapter.notifyDataSetChanged();
              editText_comment.setText("");
              imageView_send.setEnabled(true);
              // getCount includes the header rows, so count minus one scrolls to the newest
              // comment at the bottom.
              mListView.setSelection(mListView.getCount() - 1);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

              loadingDialog.dismiss();

              HKC.toast(errorMsg, Toast.LENGTH_SHORT);
              imageView_send.setEnabled(true);

            }
          });

        }


      }
    });

  }


  @Override
  protected void onSaveInstanceState(Bundle outState){
    super.onSaveInstanceState(outState);
    outState.putParcelable("item", share);
  }

  /**
   * Replaces the system home button and title with a custom view. Its left icon sets the result
   * and then closes the activity.
   */
  @SuppressWarnings("deprecation")
  public void initActionBar(){
    mActionBar = getActionBar();

    View mCustomView =
        LayoutInflater.from(this).inflate(R.layout.view_action_bar_main, null);

    mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
    mActionBarLeftIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_left_icon);
    mActionBarRightIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon);
    mActionBarRightIcon2 = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon_2);

    // Title
    mActionBarTitle.setText("留言");

    // Icons
    mActionBarLeftIcon.setText("\ue60c");
    mActionBarRightIcon.changeTypeface(2);
    mActionBarRightIcon.setText("\ue767");
    // The first right icon is GONE and takes no space, while the second is INVISIBLE and still
    // holds its space in the layout.
    mActionBarRightIcon.setVisibility(View.GONE);
    mActionBarRightIcon2.setText("f");
    mActionBarRightIcon2.setVisibility(View.INVISIBLE);

    mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The result must be set before finish so the caller receives the updated share.
        updateComment();
        finish();
      }
    });

    mActionBar.setDisplayShowHomeEnabled(false);
    mActionBar.setDisplayShowTitleEnabled(false);
    mActionBar.setCustomView(mCustomView);
    mActionBar.setDisplayShowCustomEnabled(true);
  }

  @Override
  public void onBackPressed(){
    updateComment();
    finish();
  }

  /**
   * Collects the last up to three adapter items, oldest first, keyed by comment id, and returns
   * the share with them. For example, 5 items give indices 2, 3 and 4; 2 items give 0 and 1; an
   * empty adapter gives an empty map. Two items with the same id leave one entry.
   */
  public void updateComment(){
    Intent returnIntent = new Intent();
    LinkedHashMap<String, ShareComment> shareComments = new LinkedHashMap<String, ShareComment>();

    int loopCount = 3;
    if (mListAdapter.getCount()<3){
      loopCount = mListAdapter.getCount();
    }
    for (int i = loopCount; i>0; i--){
      shareComments.put(String.valueOf(((ShareComment)mListAdapter.getItem(mListAdapter.getCount()-i)).getCommentId()), ((ShareComment)mListAdapter.getItem(mListAdapter.getCount()-i)));
    }
    share.setComments(shareComments);
    returnIntent.putExtra("share", share);
    setResult(Activity.RESULT_OK, returnIntent);
  }

}
