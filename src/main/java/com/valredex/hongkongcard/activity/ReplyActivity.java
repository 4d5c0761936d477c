/*
 * Lets the user write a reply to a forum topic, or edit an existing reply or the topic itself, and
 * posts it as HTML through ForumRequest. onCreate reads topic, type, content, quote and postId
 * from the saved state or the launching intent, shows any quote in a small WebView, and builds a
 * loading dialog and a preview dialog. The action bar's right icon opens the preview, whose
 * confirm button calls reply(); the second right icon picks an image, which onActivityResult
 * resolves to a file path and uploadImage sends, appending an img tag to the text. Comparing
 * postId with the topic's forum id selects the title, whether the title is editable and which
 * request is sent.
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
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ForumRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Forum;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.utility.RealPathUtil;
import com.valredex.hongkongcard.view.IconTextView;

import java.io.File;

public class ReplyActivity extends Activity {
	/**
	 * Request code that onActivityResult compares against to recognise the image chooser's result.
	 */
	private static final int PICK_IMAGE = 1;

	/**
	 * Built once in onCreate; its custom view holds previewWebview and dialogContainer, and its
	 * positive button calls reply().
	 */
	private MaterialDialog previewDialog;
	/**
	 * Shown while a reply, edit or upload request runs and hidden in each callback; it is not
	 * cancelable, so the user waits for the response.
	 */
	MaterialDialog loadingDialog;
	private WebView previewWebview;
	private LinearLayout dialogContainer;

	private ActionBar mActionBar;
	private TextView mActionBarTitle;
	private IconTextView mActionBarLeftIcon;
	private IconTextView mActionBarRightIcon;
	private IconTextView mActionBarRightIcon2;

	private EditText titleEditText;
	private EditText mContentEditText;
	/**
	 * Passed unchanged to ForumRequest.reply for a new reply; the two edit requests do not use it.
	 */
	private String type;
	/**
	 * Initial text for the content box, taken from the extras; empty when the key is absent.
	 */
	private String content;
	/**
	 * HTML of the quoted post, empty when absent; when set it is shown above the editor and put in
	 * front of the text in both the preview and the posted content.
	 */
	private String quote;
	private Forum topic;
	/**
	 * Empty for a new reply; equal to topic.getForumId() when editing the topic itself; any other
	 * value is the id of the reply being edited.
	 */
	private String postId;

	private FrameLayout mQuoteContainer;

	private GA ga;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance state wins over the intent extras; onSaveInstanceState writes the
		// same keys, so both sources go through the same reads below.
		Bundle finalBundle = savedInstanceState;
		if (finalBundle == null) {
			finalBundle = getIntent().getExtras();
		}

		if (finalBundle.containsKey("topic")) {
			topic = finalBundle.getParcelable("topic");
		}

		if (finalBundle.containsKey("type")) {
			type = finalBundle.getString("type");
		}

		// Missing keys become empty strings for content, quote and postId, so the later isEmpty
		// and equals calls always have a string to work on.
		if (finalBundle.containsKey("content")) {
			content = finalBundle.getString("content");
		} else {
			content = "";
		}

		if (finalBundle.containsKey("quote")) {
			quote = finalBundle.getString("quote");
		} else {
			quote = "";
		}
		HKC.log("quote get", quote);

		if (finalBundle.containsKey("postId")) {
			postId = finalBundle.getString("postId");
		} else {
			postId = "";
		}

		setContentView(R.layout.activity_reply);

		ga = new GA((HKC) getApplicationContext());
		ga.send("回覆主題 - " + topic.getTitle());

		titleEditText = (EditText) findViewById(R.id.reply_title_edittext);
		mContentEditText = (EditText) findViewById(R.id.reply_content);
		// Only non-empty prefilled text is set; focus goes to the content box either way so typing
		// starts there.
		if (!content.isEmpty()) {
			mContentEditText.setText(content);
		}
		mContentEditText.requestFocus();
		mQuoteContainer = (FrameLayout) findViewById(R.id.reply_quote_container);

		// The quote view is added only when a quote exists; it matches the container's width, is
		// HKC.dp2px(100) high, and runs with JavaScript and zoom off.
		if (!quote.isEmpty()) {
			// webview setup & load html
			WebView mWebView = new WebView(this);
			ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, HKC.dp2px(100));
			mWebView.setLayoutParams(webViewLayoutParams);

			WebSettings websettings = mWebView.getSettings();
			websettings.setSupportZoom(false);
			websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			websettings.setJavaScriptEnabled(false);
			websettings.setAppCacheEnabled(true);
			websettings.setUseWideViewPort(true);
			websettings.setLoadWithOverviewMode(true);
			websettings.setDisplayZoomControls(false);

			mQuoteContainer.addView(mWebView);
			// The quote HTML is inserted raw into the body; the style block gives the quote
			// classes their look, and the @font-face rule points at relative fonts/ paths.
			String html = "<html>"
					+ "<head>"
					+ "<meta name=\"viewport\" content=\"user-scalable=no, width=device-width, initial-scale=1, maximum-scale=1\">"
					+ "<style type=\"text/css\"> "
					+ "body{margin: 2px;} "
					+ "img{ max-width: 100%; margin: 3px 0px; } "
					+ ".mod_quote-box{ margin:0; padding:0; margin:0px 0px 10px 0px; width: 99%; word-wrap: break-word; font-size: 12px;  border: 1px solid #bdc3c7; } "
					+ ".mod_quote-header { background-color: #F0F0F0; padding: 5px; } "
					+ ".mod_quote-body { color: #666666; padding: 5px; font-size: 14px; }"
					+ ".quote{padding-left:10px;color:grey;font-size:12px;}.quote .name{color:#2150a2;}.quote a{pointer-events:none;}.quote .secondary{color:grey;font-size:10px;}"
					+ "@font-face{font-family:'iconfont';"
					+ "src:url('fonts/iconfont.eot?-m8nt6d');"
					+ "src:url('fonts/iconfont.eot?#iefix-m8nt6d') format('embedded-opentype'),"
					+ "url('fonts/iconfont.woff?-m8nt6d') format('woff'),"
					+ "url('fonts/iconfont.ttf?-m8nt6d') format('truetype'),"
					+ "url('fonts/iconfont.svg?-m8nt6d#iconfont') format('svg');"
					+ "font-weight:normal;font-style:normal}"
					+ ".fa-quote-left {"
					+ "font-family:'iconfont';"
					+ "speak:none;"
					+ "font-style:normal;"
					+ "font-weight:normal;"
					+ "font-variant:normal;"
					+ "text-transform:none;"
					+ "line-height:1;"
					+ "-webkit-font-smoothing:antialiased;"
					+ "-moz-osx-font-smoothing:grayscale;"
					+ "}"
					+ ".fa-quote-left:before{"
					+ "content:\"\\e609\";" + "} " + "</style>" 
					+ "</head>"
					+ "<body>"
					+ quote
					+ "</body>"
					+ "</html>";

			// The asset base URL makes those relative fonts/ paths resolve inside the app's assets
			// folder.
			mWebView.loadDataWithBaseURL("file:///android_asset/", html,
					"text/html", "UTF-8", null);
		}

		// The title box always shows the topic title but is enabled only when postId equals the
		// topic's forum id, that is when the topic itself is edited; for a new reply or a reply
		// edit it stays read-only.
		titleEditText.setText(topic.getTitle());
		if (topic != null && postId.equals(topic.getForumId())) {
			titleEditText.setEnabled(true);
		} else {
			titleEditText.setEnabled(false);
		}

		// initActionBar reads postId and topic, so it must run after they are set above.
		initActionBar();

		// init dialog -----------------------------------------------------
		loadingDialog = new MaterialDialog.Builder(this).progress(true, 0)
				.content("載入中...").cancelable(false).build();

		// The confirm button first dismisses the preview, which fires the dismiss listener set
		// below, then calls reply().
		previewDialog = new MaterialDialog.Builder(this)
				.customView(R.layout.dialog_post_preview, false)
				.positiveText("確定送出").negativeText("取消")
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						dialog.dismiss();
						reply();
					}
				}).build();

		View previewDialogView = previewDialog.getCustomView();
		dialogContainer = (LinearLayout) previewDialogView
				.findViewById(R.id.dialog_container);
		previewWebview = (WebView) previewDialogView
				.findViewById(R.id.dialog_post_preview_webview);

		WebSettings previewWebsettings = previewWebview.getSettings();
		previewWebsettings.setSupportZoom(false);
		previewWebsettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		previewWebsettings.setJavaScriptEnabled(false);
		previewWebsettings.setAppCacheEnabled(true);
		previewWebsettings.setUseWideViewPort(true);
		previewWebsettings.setLoadWithOverviewMode(true);
		previewWebsettings.setDisplayZoomControls(false);

		// Blanks the preview WebView after each dismissal so the next preview starts from an empty
		// page.
		previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				previewWebview.loadUrl("about:blank");
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the five fields under the exact keys onCreate reads, so a recreated activity comes
		// back in the same mode with the same quote.
		savedInstanceState.putParcelable("topic", topic);

		savedInstanceState.putString("type", type);

		savedInstanceState.putString("content", content);

		savedInstanceState.putString("quote", quote);

		savedInstanceState.putString("postId", postId);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the preview's container and destroys its WebView before dismissing the two
		// dialogs.
		dialogContainer.removeAllViews();

		if (previewWebview != null) {
			previewWebview.destroy();
		}

		if (previewDialog != null) {
			previewDialog.setOnDismissListener(null); // its listener would load into the destroyed WebView
			previewDialog.dismiss();
		}

		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

	}

	/**
	 * Builds the preview from the current text with the quote, if any, put directly in front of
	 * it; line breaks become <br/> tags before the text goes into the same page template as the
	 * quote view, here with a 10px body margin.
	 */
	public void previewDialog() {
		String content = mContentEditText.getText().toString();
		if (!quote.isEmpty()) {
			content = quote + content;
		}

		//split by line
		content = content.replaceAll("(\\r\\n|\\r|\\n|\\n\\r)", "<br/>");
		
		// The newline pattern tries \r\n before \r and \n, so "a\r\nb" becomes "a<br/>b" with one
		// tag rather than two.
		String html = "<html>"
				+ "<head>"
				+ "<meta name=\"viewport\" content=\"user-scalable=no, width=device-width, initial-scale=1, maximum-scale=1\">"
				+ "<style type=\"text/css\"> "
				+ "body{margin: 10px;} "
				+ "img{ max-width: 100%; margin: 3px 0px; } "
				+ ".mod_quote-box{ margin:0; padding:0; margin:0px 0px 10px 0px; width: 99%; word-wrap: break-word; font-size: 12px;  border: 1px solid #bdc3c7; } "
				+ ".mod_quote-header { background-color: #F0F0F0; padding: 5px; } "
				+ ".mod_quote-body { color: #666666; padding: 5px; font-size: 14px; }"
				+ ".quote{padding-left:10px;color:grey;font-size:12px;}.quote .name{color:#2150a2;}.quote a{pointer-events:none;}.quote .secondary{color:grey;font-size:10px;} "
				+ "@font-face{font-family:'iconfont';"
				+ "src:url('fonts/iconfont.eot?-m8nt6d');"
				+ "src:url('fonts/iconfont.eot?#iefix-m8nt6d') format('embedded-opentype'),"
				+ "url('fonts/iconfont.woff?-m8nt6d') format('woff'),"
				+ "url('fonts/iconfont.ttf?-m8nt6d') format('truetype'),"
				+ "url('fonts/iconfont.svg?-m8nt6d#iconfont') format('svg');"
				+ "font-weight:normal;font-style:normal}"
				+ ".fa-quote-left {"
				+ "font-family:'iconfont';"
				+ "speak:none;"
				+ "font-style:normal;"
				+ "font-weight:normal;"
				+ "font-variant:normal;"
				+ "text-transform:none;"
				+ "line-height:1;"
				+ "-webkit-font-smoothing:antialiased;"
				+ "-moz-osx-font-smoothing:grayscale;"
				+ "}"
				+ ".fa-quote-left:before{"
				+ "content:\"\\e609\";"
				+ "} "
				+ "</style>"
				+ "</head>"
				+ "<body>"
				+ content
				+ "</body>"
				+ "</html>";

		previewWebview.loadDataWithBaseURL("file:///android_asset/", html,
				"text/html", "UTF-8", null);
		// The page load starts before show(), so the dialog opens with the preview already
		// loading.
		previewDialog.show();

	}

	/**
	 * Shows the loading dialog, builds the HTML to post and sends one of three requests chosen by
	 * postId; each callback hides the dialog, and each success sets RESULT_OK and closes the
	 * screen.
	 */
	public void reply() {
		loadingDialog.show();

		String content = mContentEditText.getText().toString();
		// With a quote, the typed text goes after it inside a reply-content div and paragraph;
		// without one it is used as typed.
		if (!quote.isEmpty()) {
			content = quote
					+ "<div class=\"reply-content\"><p>" + content
					+ "</p></div>";
		}

		//split paragraph
		content = content.replaceAll("(\\r\\n|\\r|\\n|\\n\\r)", "<br/>");
		// Newlines were turned into <br/> just above and the whole is wrapped in a paragraph; for
		// example "Hi\nthere" with no quote is posted as "<p>Hi<br/>there</p>".
		content = "<p>" + content + "</p>";
		
		ForumRequest request = new ForumRequest(this);

		// Same test as initActionBar: equal ids edit the topic and also send the title box's text,
		// a non-empty other postId edits that reply, and an empty postId posts a new reply with
		// type.
		if (postId.equals(topic.getForumId())) {
			String title = titleEditText.getText().toString();
			request.editTopic(topic.getForumId(), title, content,
					new MyCallback() {
						@Override
						public void onSuccess(Object resp) {
							loadingDialog.hide();
							HKC.toast("您已成功修改主題。", Toast.LENGTH_SHORT);

							Intent returnIntent = new Intent();
							setResult(Activity.RESULT_OK, returnIntent);
							exit();
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							loadingDialog.hide();
							HKC.toast(errorMsg, Toast.LENGTH_SHORT);
						}
					});
		} else if (!postId.isEmpty()) {
			request.editReply(topic.getForumId(), postId, content,
					new MyCallback() {
						@Override
						public void onSuccess(Object resp) {
							loadingDialog.hide();
							HKC.toast("您已成功修改回覆。", Toast.LENGTH_SHORT);

							Intent returnIntent = new Intent();
							setResult(Activity.RESULT_OK, returnIntent);
							exit();
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							loadingDialog.hide();
							HKC.toast(errorMsg, Toast.LENGTH_SHORT);
						}
					});
		} else {
			request.reply(topic.getForumId(), content, type,
					new MyCallback() {
						@Override
						public void onSuccess(Object resp) {
							loadingDialog.hide();
							HKC.toast("您已成功回覆。", Toast.LENGTH_SHORT);
							// The new-reply response is cast to Integer and handed back as the
							// total_page extra; the two edit paths return RESULT_OK with no
							// extras.
							int totalPage = (Integer) resp;
							
							Intent returnIntent = new Intent();
							returnIntent.putExtra("total_page", totalPage);
							setResult(Activity.RESULT_OK, returnIntent);
							exit();
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							loadingDialog.hide();
							HKC.toast(errorMsg, Toast.LENGTH_SHORT);
						}
					});
		}
	}

	/**
	 * Sets the title by the same postId test as reply(), shows both right icons, and wires the
	 * left icon to exit, the right icon to the preview and the second right icon to an image
	 * chooser.
	 */
	public void initActionBar() {
		mActionBar = getActionBar();

		View mCustomView = LayoutInflater.from(this).inflate(
				R.layout.view_action_bar_main, null);
		mActionBarTitle = (TextView) mCustomView
				.findViewById(R.id.action_bar_title);
		mActionBarLeftIcon = (IconTextView) mCustomView
				.findViewById(R.id.action_bar_left_icon);
		mActionBarRightIcon = (IconTextView) mCustomView
				.findViewById(R.id.action_bar_right_icon);
		mActionBarRightIcon2 = (IconTextView) mCustomView
				.findViewById(R.id.action_bar_right_icon_2);

		if (postId.equals(topic.getForumId())) {
			mActionBarTitle.setText("修改主題");
		} else if (!postId.isEmpty()) {
			mActionBarTitle.setText("修改回覆");
		} else {
			mActionBarTitle.setText("回覆主題");
		}

		mActionBarLeftIcon.setText("\ue610");
		mActionBarRightIcon.setText("\ue613");
		mActionBarRightIcon2.setText("\ue600");

		mActionBarRightIcon2.setVisibility(View.VISIBLE);

		mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				exit();
			}
		});

		mActionBarRightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				previewDialog();
			}
		});

		mActionBarRightIcon2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				startActivityForResult(
						Intent.createChooser(intent, "選擇圖片"), PICK_IMAGE);
			}
		});

		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Closes the activity; called by the left icon and by each successful request after its result
	 * is set.
	 */
	public void exit() {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on the chooser's request code when a URI came back, then resolves the URI to a
		// file path with the RealPathUtil helper for the device's API level: below 11, 11 to 18,
		// or 19 and up, so an API 16 device uses getRealPathFromURI_API11to18.
		if (requestCode == PICK_IMAGE && data != null && data.getData() != null) {
			//then send to server
			String realPath = "";
			
			if (Build.VERSION.SDK_INT < 11)
				realPath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, data.getData());

			// SDK >= 11 && SDK < 19
			else if (Build.VERSION.SDK_INT < 19)
				realPath = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());

			// SDK >= 19 (Android 4.4)
			else
				realPath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
			
			uploadImage(realPath);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Checks the file size, then uploads the file; on success the returned image URL is appended
	 * to the content box as an img tag, so it is posted together with the reply text.
	 */
	private void uploadImage(String path) {
		try {
			File myFile = new File(path);
			
			// The limit is 2,000,000 bytes: a 2,500,000-byte photo is rejected with a toast before
			// any request, while a 1,900,000-byte one is uploaded.
			if (myFile.length() > 2000000) { //2MB
				HKC.toast("上傳相片檔案不可超過2MB。", Toast.LENGTH_SHORT);
			} else {
				loadingDialog.show();
				
				ForumRequest request = new ForumRequest(this);
				request.uploadImage(myFile, new MyCallback() {
					@Override
					public void onSuccess(Object resp) {
						loadingDialog.hide();
						String imageUrl = (String) resp;
						// A successful response with an empty URL is still reported as a failed
						// upload and adds nothing to the text.
						if (imageUrl.isEmpty()) {
							HKC.toast("上傳圖片失敗", Toast.LENGTH_SHORT);
						} else {
							mContentEditText.append("<img src=\"" + imageUrl + "\" />");
						}
					}

					@Override
					public void onError(int errorCode, String errorMsg) {
						loadingDialog.hide();
						HKC.toast(errorMsg, Toast.LENGTH_SHORT);
					}
				});
			}
		} catch(Exception e) {
			// Any exception while building the file or starting the upload is reported with this
			// single image-not-found toast.
			HKC.toast("找不到圖片", Toast.LENGTH_SHORT);
		}
	}
}
