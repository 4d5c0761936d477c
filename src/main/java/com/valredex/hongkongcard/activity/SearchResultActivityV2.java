/*
 * Shows paginated search results for a query taken from the launching intent, plus a slide-in
 * search bar with history and suggestions, a filter screen, synonym tabs and a banner ad. A new
 * query from the search bar, a suggestion, a synonym tab or the filter screen goes through
 * search() or onActivityResult. Both reset the query fields, turn on the swipe spinner and call
 * refresh(). refresh() resets the paging counters and calls next(), which advances currentPage and
 * calls goPage to send a SearchQueryRequest. The callback stores totalPage, appends rows through
 * prepareList and relabels the synonym tabs. Scrolling to the end of the list calls next() for
 * later pages, and the shared isLoadingNextPage flag lets only one request run at a time.
 */
package com.valredex.hongkongcard.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.adapter.SearchResultAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.SearchQueryRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Blog;
import com.valredex.hongkongcard.model.Merchant;
import com.valredex.hongkongcard.model.Privilege;
import com.valredex.hongkongcard.model.SearchResult;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.WelcomeOffer;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.view.IconTextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SearchResultActivityV2 extends Activity {
	/**
	 * Marks the filter screen's result in onActivityResult; the switch has no other case, so
	 * results under any other code are ignored.
	 */
	private static final int SEARCH_FILTER_ACTIVITY_REQUEST_CODE = 123;

	private ActionBar mActionBar;
	private IconTextView mActionBarLeftIcon;
	private IconTextView mActionBarRightIcon;
	private IconTextView mActionBarRightIcon2;
	private TextView mActionBarTitle;

	/**
	 * searchText, type, sub and sortBy are sent with every page request; search() and
	 * onActivityResult overwrite them before refreshing.
	 */
	private String searchText;
	private String type = "";
	private String sub = "";
	private String sortBy = "";

	private EditText searchBar;
	private View suggestListContainer;

	private ListView suggestList;
    private View headerContainer;
	private ArrayAdapter<String> adapter;

	// bottom list
	protected SearchResultAdapter mListAdapter;
	protected ListView mListView;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	protected ProgressBar mFooterProgressBar;
	protected TextView mFooterTextView;

	/**
	 * currentPage counts pages already requested. totalPage starts at 1 so next() can ask for page
	 * 1 before the server reports the real count. For example, once page 3 of 3 has arrived,
	 * currentPage equals totalPage and next() does nothing.
	 */
	protected int currentPage = 0;
	protected int totalPage = 1;
	protected int totalRecord = 0;

	/**
	 * Holds the synonym from the latest response; the four recommended tabs search with it as the
	 * query.
	 */
	protected String synonym = "";

	private Button btn_welcomeoffer, btn_privilege, btn_blog, btn_forum;
	private LinearLayout ll_welcomeoffer, ll_privilege, ll_blog, ll_forum, ll_synonym;

	protected boolean isLoadingNextPage = false;
	// The callback of the last page request; a refresh cancels it, so its answer is dropped.
	private MyCallback pageCallback;

	/**
	 * Set from the intent and reset to 1 on each new search; page requests take their number from
	 * currentPage instead.
	 */
	private int page;

	/**
	 * True while the search bar is slid in; the second right icon toggles it, and search() and a
	 * filter result clear it as they start the hide animation.
	 */
	protected boolean isSearchBarShow = false;

	private PublisherAdView adView;

	private GA ga;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result_v2);

		currentPage = 0;
		totalPage = 1;
		isLoadingNextPage = false;

		// retrieve query string
		searchText = getIntent().getStringExtra("searchText");
		page = getIntent().getIntExtra("page", 1);

		type = getIntent().getStringExtra("type");
		sub = getIntent().getStringExtra("sub");
		sortBy = getIntent().getStringExtra("sortBy");

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

		mListView = (ListView) findViewById(R.id.listview);

		searchBar = (EditText) findViewById(R.id.search_bar);
		suggestListContainer = findViewById(R.id.suggest_list_container);

		suggestList = (ListView) findViewById(R.id.suggest_list);
		btn_welcomeoffer = (Button) findViewById(R.id.btn_welcomeoffer);
		btn_privilege = (Button) findViewById(R.id.btn_privilege);
		btn_blog = (Button) findViewById(R.id.btn_blog);
		btn_forum = (Button) findViewById(R.id.btn_forum);
		ll_welcomeoffer = (LinearLayout) findViewById(R.id.ll_welcomeoffer);
		ll_privilege = (LinearLayout) findViewById(R.id.ll_privilege);
		ll_blog = (LinearLayout) findViewById(R.id.ll_blog);
		ll_forum = (LinearLayout) findViewById(R.id.ll_forum);
		ll_synonym = (LinearLayout) findViewById(R.id.ll_synonym);

		// recommended tab onclick
		btn_welcomeoffer.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				search(synonym,"welcomeoffer");
			}

		});

		btn_privilege.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				search(synonym,"privilege");

			}

		});

		btn_blog.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				search(synonym,"blog");

			}

		});

		btn_forum.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				search(synonym,"forum");

			}

		});

		// Must follow reading searchText, because the title is formatted from it, and must come
		// before any search() call, which writes mActionBarTitle.
		initActionBar();

		// footer list
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = mInflater.inflate(
				R.layout.view_list_footer, null);
		mFooterTextView = (TextView) footerView
				.findViewById(R.id.list_footer_text);
		mFooterProgressBar = (ProgressBar) footerView
				.findViewById(R.id.list_footer_loading);

        // The footer is added without a data object, so the list's getItem returns null for its
        // row; the click handler below skips null items for that reason.
        footerView.setEnabled(false);
		// The footer is added before setAdapter runs further down; older platform versions accept
		// header and footer views only in that order.
		mListView.addFooterView(footerView);

		// search func
		View header = getLayoutInflater().inflate(
				R.layout.search_suggest_header, null);

        headerContainer = header.findViewById(R.id.header_container);
		// The header takes position 0 and is not selectable. Because clicks read items through
		// parent.getAdapter(), which wraps the header, positions still map to the right history
		// entry.
		suggestList.addHeaderView(header, null, false);

        // show the history header only if user ever searched
        ArrayList<String> searchHistory = HKC.getSearchHistory(this);
        if ( searchHistory.size()  > 0 ) {
            headerContainer.setVisibility(View.VISIBLE);
            suggestList.setHeaderDividersEnabled(true);
        }

		adapter = new ArrayAdapter<String>(this,
				R.layout.search_suggest_list_item,
				HKC.getSearchHistory(this));

		suggestList.setAdapter(adapter);

		// The suggestion list is visible only while the search bar holds focus.
		searchBar.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					suggestListContainer.setVisibility(View.VISIBLE);
				} else {
					suggestListContainer.setVisibility(View.GONE);
				}

			}

		});
		searchBar.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});

		searchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				// Typed text replaces the list with suggestions for that prefix and hides the
				// history header. Clearing the text restores history, and the header too when
				// history is non-empty.
				if (s.length() > 0) {
					adapter.clear();
					headerContainer.setVisibility(View.GONE);
					suggestList.setHeaderDividersEnabled(false);
					adapter.addAll(HKC.getSuggestWordList(SearchResultActivityV2.this,
							s.toString()));
				} else {
					adapter.clear();
					if (!HKC.getSearchHistory(SearchResultActivityV2.this).isEmpty()) {
						headerContainer.setVisibility(View.VISIBLE);
						suggestList.setHeaderDividersEnabled(true);
						adapter.addAll(HKC
								.getSearchHistory(SearchResultActivityV2.this));
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {

					// A trailing newline counts as a submit. The synthetic DEL removes it, so
					// "visa\n" becomes "visa" before it is saved and searched. That edit calls the
					// watcher again, but the text no longer ends in a newline, so the step does
					// not repeat.
					if (s.charAt(s.length() - 1) == '\n') {
						searchBar.dispatchKeyEvent(new KeyEvent(
								KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
						HKC.addSearchHistory(SearchResultActivityV2.this,
								searchBar.getText().toString());
						search(searchBar
								.getText().toString(), "");
					}
				}

			}
		});

		searchBar.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// A blank or whitespace-only query shows a toast and returns false, so the key or
				// IME action is not treated as handled.
				if (v.getText().toString().trim().equals("")) {
					HKC.toast(getString(R.string.search_empty),
							Toast.LENGTH_SHORT);
					return false;
				}

				// A null event comes from the soft keyboard's action button, and only DONE or
				// SEARCH trigger a search. A non-null event is accepted only as the Enter
				// key-down, so the key-up does not search a second time.
				if (event == null) {

					if (actionId == EditorInfo.IME_ACTION_DONE
							|| actionId == EditorInfo.IME_ACTION_SEARCH) {

						HKC.addSearchHistory(SearchResultActivityV2.this, v.getText()
								.toString());

						search(v.getText().toString(),
								"");

						return true;
					}

				} else if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					HKC.addSearchHistory(SearchResultActivityV2.this, v.getText()
							.toString());
					search(v.getText().toString(),
							"");

					return true;
				}

				return false;
			}
		});

		suggestList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// The chosen entry is saved to history before it is searched, so it appears among
				// the stored entries later.
				HKC.addSearchHistory(SearchResultActivityV2.this, (String) parent
						.getAdapter().getItem(position));

				search((String) parent
						.getAdapter().getItem(position), "");

			}

		});
		// search func end

		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Loads more only when the last row, which counts the footer, is visible and the
				// list has scrolled past its first item. Results that fit on one screen
				// (firstVisibleItem 0) therefore never page on scroll, and next() ignores repeat
				// calls while a request is running.
				if (firstVisibleItem != 0) {
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						next();
					}
				}
			}

		});
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {

				Object item = parent
						.getAdapter().getItem(position);
				// Null for the footer row, which has no data object.
				if (item != null) {

					startHKCActivity(item);
				}
			}
		});

		initListAdapter();
		mListView.setAdapter(mListAdapter);

		mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh();
			}
		});
		// The first load asks for page 1 with the intent's parameters. The spinner is not
		// refreshing here, so onSuccess leaves the still-empty adapter alone.
		next();

		final View bannerContainer = findViewById(R.id.banner_container);
		ImageView bannerCloseBtn = (ImageView) findViewById(R.id.banner_close_btn);

		adView = (PublisherAdView) this.findViewById(R.id.adView);
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

		// The banner container appears only once an ad has loaded; the close button hides it for
		// this screen only.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				bannerContainer.setVisibility(View.VISIBLE);
			}
		});

		adView.loadAd(adRequest);

		bannerCloseBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				bannerContainer.setVisibility(View.GONE);

			}
		});

		// Sends an analytics event built from the query passed in the intent.
		ga = new GA((HKC) getApplicationContext());
		ga.send("搜尋 - " + searchText);
	}

	@Override
	protected void onPause() {
		// The ad view follows the activity lifecycle: paused, resumed and destroyed along with it.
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

	public void initActionBar() {
		mActionBar = getActionBar();
		View mCustomView = LayoutInflater.from(SearchResultActivityV2.this)
				.inflate(R.layout.view_action_bar_main, null);

		mActionBarTitle = (TextView) mCustomView
				.findViewById(R.id.action_bar_title);

		mActionBarLeftIcon = (IconTextView) mCustomView
				.findViewById(R.id.action_bar_left_icon);
		mActionBarRightIcon = (IconTextView) mCustomView
				.findViewById(R.id.action_bar_right_icon);
		mActionBarRightIcon2 = (IconTextView) mCustomView
				.findViewById(R.id.action_bar_right_icon_2);

		// The title is the search_title format string filled with the query; search() rewrites it
		// with each new query.
		mActionBarTitle.setText(String.format(getString(R.string.search_title),searchText)
						);
		mActionBarLeftIcon.setText("\ue60c");

		// default icon
		mActionBarRightIcon.changeTypeface(2);
		mActionBarRightIcon.setText("\ue759");
		mActionBarRightIcon2.setVisibility(View.VISIBLE);
		mActionBarRightIcon2.changeTypeface(2);
		mActionBarRightIcon2.setText("\ue765");

		mActionBarLeftIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();

			}
		});

		mActionBarRightIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The filter screen gets the current keyword and parameters; its chosen type, sub
				// and sortBy come back in onActivityResult.
				Intent i = new Intent(SearchResultActivityV2.this,
						SearchFilterActivity.class);
				i.putExtra("keyword", searchText);
				i.putExtra("type", type);
				i.putExtra("sub", sub);
				i.putExtra("sortBy", sortBy);
				startActivityForResult(i, SEARCH_FILTER_ACTIVITY_REQUEST_CODE);
			}
		});

		mActionBarRightIcon2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hiding slides the bar up by 50dp over 300ms, then sets it GONE and closes the
				// keyboard if a view has focus. Showing makes it visible first and slides it down
				// from -50dp to 0. When that animation ends, the suggestion list is shown whether
				// or not the bar has focus.
				if (isSearchBarShow) {
					isSearchBarShow = false;

					ObjectAnimator anim = ObjectAnimator.ofFloat(searchBar,
							"translationY", 0, -HKC.dp2px(50));
					anim.setDuration(300);
					anim.addListener(new AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
							suggestListContainer.setVisibility(View.GONE);

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							searchBar.setVisibility(View.GONE);
							suggestListContainer.setVisibility(View.GONE);

							if (getCurrentFocus() != null) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(getCurrentFocus()
										.getWindowToken(), 0);
							}

						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
					anim.start();
				} else {
					isSearchBarShow = true;

					ObjectAnimator anim = ObjectAnimator.ofFloat(searchBar,
							"translationY", -HKC.dp2px(50), 0);
					anim.setDuration(300);
					anim.addListener(new AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
							searchBar.setVisibility(View.VISIBLE);

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							searchBar.setVisibility(View.VISIBLE);
							suggestListContainer.setVisibility(View.VISIBLE);

						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
					anim.start();

				}

			}

		});

		// Replaces the default home icon and title with the custom view inflated above.
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);

	}

	/**
	 * Items must be SearchResult instances. Each target screen receives a new model carrying the
	 * id (privileges, welcome offers and blogs also as the forum id that replies post to), plus
	 * the title for merchants and the page for forum topics. Content types other than
	 * the five listed only show an error toast.
	 */
	protected void startHKCActivity(Object item) {
		SearchResult searchResult = (SearchResult) item;
		if(searchResult.getContentType().equals("Privilege")){
			Intent intent = new Intent(this, PrivilegeActivity.class);
			Privilege pri = new Privilege();
			pri.setNewsId(searchResult.getId());
			pri.setForumId(searchResult.getId());

			intent.putExtra("item", pri);
			startActivity(intent);
		}
		else if(searchResult.getContentType().equals("WelcomeOffer")){
			Intent intent = new Intent(this, WelcomeOfferActivity.class);
			WelcomeOffer wo = new WelcomeOffer();
			wo.setCardId(searchResult.getId());
			wo.setForumId(searchResult.getId());

			intent.putExtra("item", wo);
			startActivity(intent);

		}
		else if(searchResult.getContentType().equals("Forum")){
			Intent intent = new Intent(this, TopicActivity.class);
			Topic t = new Topic();
			t.setForumId(searchResult.getId());

			intent.putExtra("topic", t);
			intent.putExtra("selected_page", searchResult.getPage());

			startActivity(intent);
		}
		else if(searchResult.getContentType().equals("Blog")){
			Intent intent = new Intent(this, BlogActivity.class);
			Blog blog = new Blog();
			blog.setArticleId(searchResult.getId());
			blog.setForumId(searchResult.getId());

			intent.putExtra("item", blog);
			startActivity(intent);
		}
		else if(searchResult.getContentType().equals("Merchant")){
			Intent intent = new Intent(this, MerchantActivity.class);
			Merchant merchant = new Merchant();
			merchant.setMerchantId(searchResult.getId());
			merchant.setMerchantName(searchResult.getTitle());

			intent.putExtra("item", merchant);
			startActivity(intent);
		} else {
			HKC.toast("發生錯誤", Toast.LENGTH_SHORT);
		}
	}

	protected void initListAdapter() {

		mListAdapter = new SearchResultAdapter(SearchResultActivityV2.this);
	}

	/**
	 * Resets the counters so the next() call fetches page 1 again, even while a page is still
	 * loading; that page's answer is then dropped. The list itself is emptied later, in the
	 * success callback, and only if the swipe spinner is refreshing at that moment.
	 */
	protected void refresh() {
		currentPage = 0;
		totalPage = 1;
		isLoadingNextPage = false;
		if (pageCallback != null) pageCallback.cancel();
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setVisibility(View.GONE);
		next();
	}

	protected void next() {
		if (!isLoadingNextPage) {
			if (currentPage != totalPage) {
				currentPage++;
				goPage(currentPage);
			}

		}
	}

	protected void goPage(int page) {

		// The flag set here is cleared only at the end of prepareList on success, in onError, or by
		// refresh(). A path that returns without any of these would block all further paging.
		if (!isLoadingNextPage) {
			isLoadingNextPage = true;
			SearchQueryRequest request = new SearchQueryRequest(SearchResultActivityV2.this);
			request.search(searchText, page, sortBy, type, sub,
					pageCallback = new MyCallback() {
						@SuppressWarnings("unchecked")
						@Override
						public void onSuccess(Object resp) {
							// The list is cleared only when the swipe spinner is on. This is true
							// for a swipe, for search() and for a filter result, so page 1
							// replaces the old rows. Later pages and the first load append
							// instead.
							if(mSwipeRefreshLayout.isRefreshing()){
								mListAdapter.clear();
							}
							mSwipeRefreshLayout.setRefreshing(false);
							HashMap<String,Object> respObj = (HashMap<String, Object>)resp;

							// totalPage is stored before prepareList so the footer check there
							// uses the count from this response. The map is read under the keys
							// total_page, total_record, searchResultList and synonym.
							totalPage = (Integer)respObj.get("total_page");
							totalRecord = (Integer)respObj.get("total_record");
							LinkedHashMap<String, SearchResult> searchResultList = (LinkedHashMap<String, SearchResult>)respObj.get("searchResultList");
							prepareList(searchResultList);

							// Each tab label is filled with the synonym. The synonym row appears
							// only when this response has no records and the synonym is non-empty;
							// for example, totalRecord 0 with a non-empty synonym shows it.
							synonym = (String)respObj.get("synonym");
							HKC.log("synonym", synonym);
							btn_welcomeoffer.setText(getString(R.string.search_filter_welcomeoffer , synonym));
							btn_privilege.setText(getString(R.string.search_filter_privilege,synonym));
							btn_blog.setText(getString(R.string.search_filter_blog,synonym));
							btn_forum.setText(getString(R.string.search_filter_forum,synonym));

							if(totalRecord < 1 && !synonym.equals("")){
								ll_synonym.setVisibility(View.VISIBLE);
							} else {
								ll_synonym.setVisibility(View.GONE);
							}
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							// Stops the spinner and releases the loading flag so later scrolls or
							// refreshes can send requests again.
							mSwipeRefreshLayout.setRefreshing(false);
							isLoadingNextPage = false;

							HKC.toast(errorMsg, Toast.LENGTH_SHORT);

						}
					});
		}
	}

	@SuppressWarnings("unchecked")
	protected void prepareList(LinkedHashMap<String, SearchResult> itemList) {

		// Only the key count is used. A non-empty page is appended in the map's insertion order,
		// and the adapter is notified in both cases so a list cleared by a refresh also redraws.
		String[] listString = itemList.keySet().toArray(
				new String[itemList.size()]);

		if (listString.length > 0) {
			mListAdapter.addItemList(itemList);
			mListAdapter.notifyDataSetChanged();
		} else {
			mListAdapter.notifyDataSetChanged();
		}

		// On the last page the footer shows its text; otherwise the spinner stays. For example,
		// with totalPage 2, page 1 keeps the spinner and page 2 shows the text.
		if (currentPage >= totalPage) {
			mFooterProgressBar.setVisibility(View.GONE);
			mFooterTextView.setVisibility(View.VISIBLE);
		} else {
			mFooterProgressBar.setVisibility(View.VISIBLE);
			mFooterTextView.setVisibility(View.GONE);
		}

		// Releases the gate that next() and goPage check, so the next scroll to the end can fetch
		// another page.
		isLoadingNextPage = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result changes anything; a cancelled filter screen leaves the current results
		// as they are.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case SEARCH_FILTER_ACTIVITY_REQUEST_CODE : {
					// A filter result keeps the current query and replaces only type, sub and
					// sortBy.
					page = 1;
					type = data.getStringExtra("type");
					sub = data.getStringExtra("sub");
					sortBy = data.getStringExtra("sortBy");

					// The spinner is turned on before refresh() so the success callback clears the
					// old rows before adding page 1.
					mSwipeRefreshLayout.setRefreshing(true);

					// hide search bar if search bar show
					if (isSearchBarShow) {
						isSearchBarShow = false;

						ObjectAnimator anim = ObjectAnimator.ofFloat(searchBar,
								"translationY", 0, -HKC.dp2px(50));
						anim.setDuration(300);
						anim.addListener(new AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {
								suggestListContainer.setVisibility(View.GONE);

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								searchBar.setVisibility(View.GONE);
								suggestListContainer.setVisibility(View.GONE);

								if (getCurrentFocus() != null) {
									InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											getCurrentFocus().getWindowToken(),
											0);
								}

							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}
						});
						anim.start();
					}

					refresh();
					break;
				}
			}
		}
	}
	/**
	 * Typed queries, history and suggestion picks pass type "" and the synonym tabs pass a content
	 * type. Every call resets sub to "" and sortBy to "rel", updates the title, hides the search
	 * bar if it is shown, and reloads from page 1.
	 */
	protected void search(String searchText, String type){
		page = 1;
		this.searchText = searchText;
		sub = "";
		this.type = type;
		sortBy = "rel";

		// The spinner must be on before refresh() so the success callback empties the list of the
		// previous query.
		mSwipeRefreshLayout.setRefreshing(true);

		mActionBarTitle.setText(String.format(getString(R.string.search_title),this.searchText)
		);

		// hide search bar if search bar show
		if (isSearchBarShow) {
			isSearchBarShow = false;

			ObjectAnimator anim = ObjectAnimator.ofFloat(searchBar,
					"translationY", 0, -HKC.dp2px(50));
			anim.setDuration(300);
			anim.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					suggestListContainer.setVisibility(View.GONE);

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					searchBar.setVisibility(View.GONE);
					suggestListContainer.setVisibility(View.GONE);

					if (getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(),
								0);
					}

				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			anim.start();
		}

		refresh();
	}
}
