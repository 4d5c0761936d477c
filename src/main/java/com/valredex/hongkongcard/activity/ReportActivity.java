/*
 * Sends a report about a post: the user types a reason, and the action bar's right icon calls
 * report(), which posts the text with the topic's forum id and the post id through ForumRequest.
 * The topic and post id come from the saved state or the intent extras, and the left icon closes
 * the screen. A loading dialog covers the request and is dismissed in both callbacks; success
 * shows a thank-you toast and finishes.
 */
package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ForumRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.view.IconTextView;

public class ReportActivity extends Activity {
	private ActionBar mActionBar;
	private TextView mActionBarTitle;
	private IconTextView mActionBarLeftIcon;
	private IconTextView mActionBarRightIcon;
	private IconTextView mActionBarRightIcon2;

	private EditText mContentEditText;
	private Topic topic;
	private String postId;

	private GA ga;

	/**
	 * Non-cancelable progress dialog that stays up until the report request answers.
	 */
	private MaterialDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);

		// Restored state is preferred over the intent extras; the keys "topic" and "post_id" read
		// below are the ones onSaveInstanceState writes, so a recreated activity reports on the
		// same post.
		Bundle finalBundle = savedInstanceState;
		if (finalBundle == null) {
			finalBundle = getIntent().getExtras();
		}

		topic = finalBundle.getParcelable("topic");
		postId = finalBundle.getString("post_id");

		ga = new GA((HKC) getApplicationContext());
		ga.send("檢舉");

		mContentEditText = (EditText) findViewById(R.id.report_content);

		// init dialog -----------------------------------------------------
		loadingDialog = new MaterialDialog.Builder(this).progress(true, 0)
				.content("載入中...").cancelable(false).build();

		initActionBar();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelable("topic", topic);
		savedInstanceState.putString("post_id", postId);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Uses the same custom bar layout as the other screens; the second right icon gets its glyph
	 * but stays invisible, leaving only the left close icon and the right send icon.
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

		mActionBarTitle.setText("檢舉內容");

		mActionBarLeftIcon.setText("\ue610");
		mActionBarRightIcon.setText("\ue613");
		mActionBarRightIcon2.setText("\ue600");

		mActionBarRightIcon2.setVisibility(View.INVISIBLE);

		mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mActionBarRightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				report();
			}
		});

		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Sends the content exactly as typed, even when empty; on error the dialog closes and the
	 * server message is shown as a toast, while the screen stays open with the text kept for
	 * another try.
	 */
	public void report() {
		loadingDialog.show();
		String content = mContentEditText.getText().toString();

		ForumRequest request = new ForumRequest(this);
		request.report(topic.getForumId(), postId, content,
				new MyCallback() {
					@Override
					public void onSuccess(Object resp) {
						loadingDialog.dismiss();
						HKC.toast("本網站已經收到您的投訴，並會盡快處理，謝謝。", Toast.LENGTH_SHORT);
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
