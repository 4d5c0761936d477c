/*
 * Shows the registration page in a JavaScript-enabled WebView and replaces the stock action bar
 * with a custom view whose left icon closes the screen. onCreate sets the layout, loads the page,
 * then calls initActionBar, which inflates the bar, fills its views and hides the two right icons.
 */
package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.view.IconTextView;

public class RegisterActivity extends Activity {
	private ActionBar mActionBar;
	private TextView mActionBarTitle;
	private IconTextView mActionBarLeftIcon;
	private IconTextView mActionBarRightIcon;
	private IconTextView mActionBarRightIcon2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		WebView mWebview = (WebView) findViewById(R.id.register_webview);

		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWebview.loadUrl("https://www.forum-site.example/app/register");

		initActionBar();
	}

	/**
	 * Inflates the shared action bar layout and looks up its title and three icon views. The stock
	 * home icon and title are turned off before the custom view is set and enabled, so only the
	 * custom view's title and icons are visible.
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

		mActionBarTitle.setText("註冊會員");
		mActionBarLeftIcon.setText("\ue610");
		// The left icon's only action is finish(), which returns to whichever screen started this
		// one.
		mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// INVISIBLE hides the two right icons but, unlike GONE, keeps the space they take in the
		// inflated layout.
		mActionBarRightIcon.setVisibility(View.INVISIBLE);
		mActionBarRightIcon2.setVisibility(View.INVISIBLE);

		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
	}
}
