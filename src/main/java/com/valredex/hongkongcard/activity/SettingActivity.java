/*
 * Opens the preference screen by putting SettingFragment into the window's content area and giving
 * the action bar a custom view with a fixed title and a left icon that closes the screen.
 */
package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.fragment.SettingFragment;
import com.valredex.hongkongcard.view.IconTextView;

public class SettingActivity extends Activity{
	private ActionBar mActionBar;
	private TextView mActionBarTitle;

	private IconTextView mActionBarRightIcon;
	private IconTextView mActionBarRightIcon2;
	private IconTextView mActionBarLeftIcon;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// No layout is set; the fragment fills the system content container directly.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment()).commit();
		initActionBar();
	}

	public void initActionBar(){
		mActionBar = getActionBar();
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.view_action_bar_main, null);
		mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
		mActionBarLeftIcon = (IconTextView)mCustomView.findViewById(R.id.action_bar_left_icon);
		mActionBarRightIcon = (IconTextView)mCustomView.findViewById(R.id.action_bar_right_icon);
		mActionBarRightIcon2 = (IconTextView)mCustomView.findViewById(R.id.action_bar_right_icon_2);

		mActionBarTitle.setText("偏好設定");
		mActionBarLeftIcon.setText("\uE610");
		mActionBarRightIcon.setText("\ue613");
		mActionBarRightIcon2.setText("\ue600");
		// INVISIBLE rather than GONE keeps both right icons' space in the bar, so the title sits
		// where it does on screens that show them.
		mActionBarRightIcon2.setVisibility(View.INVISIBLE);
		mActionBarRightIcon.setVisibility(View.INVISIBLE);

		mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The OK result is set only when leaving through this icon; leaving with the
				// system back key returns the default canceled result.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
	}
}
