/*
 * Shows search results for the text passed in the launching intent as swipeable tabs, one fragment
 * per result type, with a right-hand sliding menu for narrowing the current tab by range. onCreate
 * builds the action bar, menu and pager, then sends one search request; its callback fills in
 * per-tab result counts, attaches the tabs, picks the starting tab from the returned area and
 * reveals the pager in place of the progress view. Right-menu contents are kept per tab position
 * in rightMenuSparseArray, and fragment tags per position in fragmentTags, so a menu choice can
 * reach the fragment on screen.
 */
package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.fragment.SearchBlogFragment;
import com.valredex.hongkongcard.activity.fragment.SearchForumFragment;
import com.valredex.hongkongcard.activity.fragment.SearchMerchantFragment;
import com.valredex.hongkongcard.activity.fragment.SearchPrivilegeFragment;
import com.valredex.hongkongcard.activity.fragment.SearchResultFragment;
import com.valredex.hongkongcard.activity.fragment.SearchWelcomeOfferFragment;
import com.valredex.hongkongcard.adapter.RightMenuAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.SearchRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.view.IconTextView;
import com.valredex.hongkongcard.view.SlidingTabLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Until the search callback succeeds, the tabs are not attached to the pager, resultCount and area
 * stay null, and only the progress container is visible.
 */
public class SearchResultActivity extends FragmentActivity {
	private SearchPagerAdapter searchPagerAdapter;
	private SlidingTabLayout mTabs;
	private ViewPager mPager;
	private SlidingMenu mSlidingMenu;

	private String searchText;
	private String area;
	private String[] resultCount;
	private Object items;

	private ActionBar mActionBar;
	private TextView mActionBarTitle;

	private IconTextView mActionBarRightIcon;
	private IconTextView mActionBarLeftIcon;

	private RightMenuAdapter mListViewRightAdapter;
	private ListView mListViewRightMenu;

	//mapping (unique tab position, sub category)  for generating right menu
	private SparseArray<LinkedHashMap<String, Category>> rightMenuSparseArray;

	//For changing category of each fragment
	private SparseArray<String> fragmentTags;

	private View progressBarContainer;
	private View viewPagerContainer;

	private PublisherAdView adView;
	private GA ga;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);

		searchText = getIntent().getStringExtra("searchText");

		initActionBar();
		initMenu();

		rightMenuSparseArray = new SparseArray<LinkedHashMap<String, Category>>();
		fragmentTags = new SparseArray<String>();

		progressBarContainer = findViewById(R.id.progress_bar_container);
		viewPagerContainer = findViewById(R.id.viewpager_container);

		mTabs = (SlidingTabLayout) findViewById(R.id.tabs);
		mPager = (ViewPager) findViewById(R.id.pager);
		searchPagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(searchPagerAdapter);
		// The limit equals the number of result types, so every tab's fragment stays created and
		// the tag recorded for it keeps resolving when a menu item is chosen.
		mPager.setOffscreenPageLimit(HKCType.values().length);
		mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				// On the last tab there is no page further right, so a swipe anywhere can open the
				// right menu; on other tabs only an edge swipe does, leaving the rest for paging.
				// displayRightMenu runs afterwards and may override this with TOUCHMODE_NONE.
				if(position == searchPagerAdapter.getCount()-1){
					mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				}else{
					mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				}
				displayRightMenu(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		SearchRequest request = new SearchRequest(this);
		// Page 1 of an unfiltered search; the response map supplies the area, the five totals and
		// optionally a range list.
		request.search(searchText, null, null, 1, new MyCallback() {
			@Override
			public void onSuccess(Object resp) {
				HashMap<String, Object> respObj = (HashMap<String, Object>)resp;
				area = (String)respObj.get("area");

				// The totals arrive as boxed integers and are unboxed by the cast; for example 150
				// becomes "99+" and 42 becomes "42".
				String totalWelcome = getResultCountString((int)respObj.get("total_welcome"));
				String totalPrivilege = getResultCountString((int)respObj.get("total_privilege"));
				String totalMerchant = getResultCountString((int)respObj.get("total_merchant"));
				String totalBlog = getResultCountString((int)respObj.get("total_blog"));
				String totalForum = getResultCountString((int)respObj.get("total_forum"));

				// Listed in the same order as the cases in getItem: welcome offer, privilege,
				// merchant, blog, forum.
				resultCount = new String[]{totalWelcome, totalPrivilege, totalMerchant, totalBlog, totalForum};
				mTabs.setCustomTabView(R.layout.search_result_tab, R.id.tab_title);
				mTabs.setResultCountTabView(R.id.result_count, resultCount);
				mTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

					@Override
					public int getIndicatorColor(int position) {
						return getResources().getColor(R.color.theme_blue);
					}

					@Override
					public int getDividerColor(int position) {
						return getResources().getColor(R.color.border_gray);
					}
				});
				// The tab strip is attached only now, after the custom tab view and counts are
				// set, so the tabs are built with them.
				mTabs.setViewPager(mPager);

				int position = getSelectedItem(area);
				// The range list from this response is stored only under the tab that is selected
				// at start. It is stored first, as selecting that tab sets up its menu.
				setRightMenu(position, respObj);
				mPager.setCurrentItem(position);
				// Called directly because setCurrentItem does not report a selection when the
				// pager is already on that tab, as at position 0.
				displayRightMenu(position);
				progressBarContainer.setVisibility(View.GONE);
				viewPagerContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				HKC.toast(errorMsg, Toast.LENGTH_SHORT);
			}
		});

		// The banner stays as laid out until an ad loads, then is shown; the close button only
		// hides it and leaves the ad view loaded.
		final View bannerContainer = findViewById(R.id.banner_container);
		ImageView bannerCloseBtn = (ImageView)findViewById(R.id.banner_close_btn);

		adView = (PublisherAdView)findViewById(R.id.adView);
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				bannerContainer.setVisibility(View.VISIBLE);
			}
		});
		adView.loadAd(adRequest);

		bannerCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bannerContainer.setVisibility(View.GONE);
			}
		});

		ga = new GA((HKC)getApplicationContext());
		ga.send("搜尋 - "+searchText);
	}

	@Override
	protected void onPause() {
		// The ad view is paused, resumed and destroyed in step with the activity's lifecycle.
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		adView.resume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	public void initActionBar(){
		mActionBar = getActionBar();

		View mCustomView = LayoutInflater.from(this).inflate(R.layout.view_action_bar_main, null);
		mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
		mActionBarLeftIcon = (IconTextView)mCustomView.findViewById(R.id.action_bar_left_icon);
		mActionBarRightIcon = (IconTextView)mCustomView.findViewById(R.id.action_bar_right_icon);

		// searchText was read in onCreate before this method is called, so it is available for the
		// title.
		mActionBarTitle.setText(String.format(getString(R.string.search_title), searchText));

		mActionBarLeftIcon.setText("\uE60c");
		mActionBarRightIcon.changeTypeface(2);
		mActionBarRightIcon.setText("\ue759");

		mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mActionBarRightIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the right-hand sliding menu; the icon is only visible when
				// displayRightMenu finds at least two ranges for the current tab.
				mSlidingMenu.showMenu();
			}
		});

		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
	}

	public void initMenu(){
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(SlidingMenu.RIGHT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.shadowright);
		mSlidingMenu.setBehindWidthRes(R.dimen.menu_width);
		mSlidingMenu.setFadeDegree(0.35f);
		// The menu wraps the whole window, so the menu layout's views, including the list below,
		// are found through this activity.
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		mSlidingMenu.setMenu(R.layout.menu_main_right);

		mListViewRightMenu = (ListView)findViewById(R.id.menu_main_right_list);
		mListViewRightMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListViewRightAdapter = new RightMenuAdapter();
		mListViewRightMenu.setAdapter(mListViewRightAdapter);
		mListViewRightMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first entry is the catch-all category with range id "all", added by
				// addRightMenu.
				Category category = (Category)parent.getAdapter().getItem(position);

				//change the category of the current tab's fragment, found by its tag
				String tag = fragmentTags.get(mPager.getCurrentItem());
				// The tag is missing if the pager has not yet created that tab's fragment; the
				// choice then only closes the menu.
				if(tag != null){
					SearchResultFragment fragment = (SearchResultFragment)((getSupportFragmentManager().findFragmentByTag(tag)));
					fragment.changeCategory(category.getRangeId());
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSlidingMenu.showContent();
					}
				});
			}
		});
	}

	public String getResultCountString(int count){
		return count > 99?"99+":Integer.toString(count);
	}

	/**
	 * Maps the area string to the ordinal of the HKCType whose type matches it, which is also that
	 * tab's position; an unmatched area falls back to tab 0.
	 */
	public int getSelectedItem(String area){
		int index = 0;
		for(HKCType type : HKCType.values()){
			if(area.equals(type.getType())){
				index = type.ordinal();
				break;
			}
		}
		return index;
	}

	public void setRightMenu(int key, HashMap<String, Object> respObj){
		if(respObj.containsKey("range")){
			addRightMenu(key, (JSONArray)respObj.get("range"));
		}
	}

	/**
	 * Builds an ordered map keyed by range id, starting with the "all" entry and then the ranges
	 * in array order. A range without an id is stored under "-1"; an id that repeats replaces the
	 * earlier category's value but keeps the first position. On a JSON error the map is not
	 * stored.
	 */
	public void addRightMenu(int key, JSONArray range){
		LinkedHashMap<String, Category> subCat = new LinkedHashMap<String, Category>();

		Category all = new Category();
		all.setRangeId("all");
		all.setName("全部");
		subCat.put(all.getRangeId(), all);

		try {
			for (int i=0; i < range.length(); i++) {
				JSONObject jsonObject = range.getJSONObject(i);
				Category category = new Category();
				category.setRangeId(jsonObject.optString("id", "-1"));
				category.setName(jsonObject.optString("name", ""));

				//Add to the right menu
				subCat.put(category.getRangeId(), category);
			}

			if(!subCat.isEmpty())rightMenuSparseArray.put(key, subCat);

		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateRightMenu(LinkedHashMap<String, Category> subcat){
		mListViewRightAdapter.setItemList(subcat);
		mListViewRightAdapter.notifyDataSetChanged();
	}

	/**
	 * The map counts the "all" entry, so more than 2 means at least two real ranges; with a single
	 * range the size is 2 and the icon is hidden. A tab with no stored map also hides the icon and
	 * turns off the menu swipe.
	 */
	public void displayRightMenu(int position){
		if(rightMenuSparseArray.get(position)!= null && rightMenuSparseArray.get(position).size() > 2){
			mActionBarRightIcon.setVisibility(View.VISIBLE);
			updateRightMenu(rightMenuSparseArray.get(position));
		}else{
			mActionBarRightIcon.setVisibility(View.GONE);
			mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	/**
	 * Replaces one tab's count label, with the same 99+ cap as the initial counts.
	 */
	public void setDisplayResultCount(int position, int count){
		mTabs.setDisplayResultCount(position, getResultCountString(count));
	}

	/**
	 * The tab count comes from the result_tabs string array, and each position maps to the HKCType
	 * constant of the same ordinal.
	 */
	class SearchPagerAdapter extends FragmentPagerAdapter{
		String[] tabTitle = getResources().getStringArray(R.array.result_tabs);

		public SearchPagerAdapter(FragmentManager fm){
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class may return an existing fragment rather than call getItem, so the tag
			// is taken from whatever it returns and recorded for that position.
			Object obj = super.instantiateItem(container, position);
			if (obj instanceof Fragment) {
				Fragment f = (Fragment) obj;
				String tag = f.getTag();
				fragmentTags.put(position, tag);
			}
			return obj;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitle[position];
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Each result fragment gets the search text as its "searchText" argument; the default
			// branch yields a plain Fragment with no arguments.
			Bundle bundle =  new Bundle();
			bundle.putString("searchText", searchText);
			switch (HKCType.values()[position]) {
				case WELCOME_OFFER:
					fragment = new SearchWelcomeOfferFragment();
					fragment.setArguments(bundle);
					break;
				case PRIVILEGE:
					fragment = new SearchPrivilegeFragment();
					fragment.setArguments(bundle);
					break;
				case MERCHANT:
					fragment = new SearchMerchantFragment();
					fragment.setArguments(bundle);
					break;
				case BLOG:
					fragment = new SearchBlogFragment();
					fragment.setArguments(bundle);
					break;
				case FORUM:
					fragment = new SearchForumFragment();
					fragment.setArguments(bundle);
					break;
				default:
					fragment = new Fragment();
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return tabTitle.length;
		}
	}

}
