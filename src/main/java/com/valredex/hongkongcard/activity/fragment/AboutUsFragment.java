/*
 * Shows a static contact and legal page. It restores a Category from saved state or from the
 * fragment arguments and uses it to set the host activity's action bar. It renders two string
 * resources as justified HTML in WebViews, and turns the phone, email and address lines into
 * underlined links that hand off to dialer, send and map apps. onSaveInstanceState writes the
 * Category back so a recreated fragment finds it, and onDestroy detaches and destroys the
 * WebViews.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;

public class AboutUsFragment extends Fragment {

	private Category category;
	private TextView tel, email, address;
	private WebView disclaimerContent, tcContent;
	private LinearLayout disclaimerContentContainer, tcContentContainer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about_us, container, false);

		// Saved state is read before the arguments because onSaveInstanceState stores the current
		// category there.
		Bundle bundle = savedInstanceState;
		if (bundle == null) {
			bundle = getArguments();
		}
		category = Category.make(bundle);

		// initActionBar reads category, so it has to run after the category is built.
		initActionBar();
		
		tel = (TextView) view.findViewById(R.id.tel);
		email = (TextView) view.findViewById(R.id.email);
		address = (TextView) view.findViewById(R.id.address);
		disclaimerContentContainer = (LinearLayout) view.findViewById(R.id.disclaimer_content_container);
		tcContentContainer = (LinearLayout) view.findViewById(R.id.tc_content_container);
				
		disclaimerContent = (WebView) view.findViewById(R.id.disclaimer_content);
		tcContent = (WebView) view.findViewById(R.id.tc_content);
		
		// The zero body margin lines the text up with the native views around it; the disclaimer
		// alone is drawn grey, while the terms text keeps the default colour.
		String disclaimerData = "<style>body{margin: 0; color: #777777}</style><p align=\"justify\">"	+ getString(R.string.about_us_disclaimer_content) + "</p>";
		// Giving the charset in the MIME type as well as the encoding argument makes any non-ASCII
		// text in the resource display as UTF-8.
		disclaimerContent.loadData(disclaimerData, "text/html; charset=UTF-8", "UTF-8");
		
		String tcData = "<style>body{margin: 0}</style><p align=\"justify\">"	+ getString(R.string.about_us_tc_content) + "</p>";
		tcContent.loadData(tcData, "text/html; charset=UTF-8", "UTF-8");
				
		tel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		email.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		address.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		tel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri number = Uri.parse("tel:+852 5550 0100");
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, number);
				startActivity(intent);
			}
		});
		email.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// ACTION_SEND with text/plain lets the user pick any app that can send text, with
				// the recipient prefilled from EXTRA_EMAIL, which takes an array of addresses.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.about_us_email) });
				startActivity(intent);
			}
		});
		address.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A geo URI at 0,0 with a q parameter asks a map app to search for the address
				// text.
				Uri location = Uri.parse("geo:0,0?q=" + getString(R.string.about_us_adr));
				Intent intent = new Intent(Intent.ACTION_VIEW, location);
				startActivity(intent);
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Kept where onCreateView looks first when the fragment is restored.
		outState.putAll(category.toBundle());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// The WebViews are taken out of their containers before they are destroyed.
		disclaimerContentContainer.removeAllViews();
		tcContentContainer.removeAllViews();
		
		if (disclaimerContent != null || tcContent != null) {
			disclaimerContent.destroy();
			tcContent.destroy();	
		}
		
		// Dropping the references keeps the destroyed WebViews from being reached through this
		// fragment.
		disclaimerContent = null;
		tcContent = null;
		
		super.onDestroy();
	}
	
	private void initActionBar() {
		Activity activity = getActivity();
		// The class is compared exactly, so a subclass of MainActivity is left unconfigured.
		if (activity.getClass() == MainActivity.class) {
			((MainActivity) activity).setActionBarTitle(category.getName());
			((MainActivity) activity).setActionBarTitleOnClick(null);
			((MainActivity) activity).isShowRightIcon2(false);
			((MainActivity) activity).isShowRightIcon(false);
			((MainActivity) activity).isShowRightMenu(false);
			((MainActivity) activity).setSlidingTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}
}
