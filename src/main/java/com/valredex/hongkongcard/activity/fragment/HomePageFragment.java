/*
 * Builds the home screen: one server request fills a rotating banner pager, a privilege list, two
 * featured cards and a sideways row of welcome offers, while a search bar that slides in from the
 * action bar offers search history and suggested words. onAttach stores the activity in mContext
 * before onCreateView uses it, and onDetach clears it, which is why the request callback checks
 * mContext before filling lists. The search bar, suggestion list and its header share state: focus
 * shows the list, typing swaps history for suggestions, and the Enter key, the IME search or done
 * action, a trailing newline or a tapped suggestion each start a search through HKC. Taps on a
 * privilege, a card or an apply button lead to startPrivilegeActivity, startWelcomeOfferActivity
 * or a web view, and banner auto-scroll follows onResume and onPause.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.PrivilegeActivity;
import com.valredex.hongkongcard.activity.WebViewActivity;
import com.valredex.hongkongcard.activity.WelcomeOfferActivity;
import com.valredex.hongkongcard.adapter.HKCListAdapter;
import com.valredex.hongkongcard.adapter.PrivilegeListAdapter;
import com.valredex.hongkongcard.adapter.WoRecyclerViewAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.GeneralRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Privilege;
import com.valredex.hongkongcard.model.WelcomeOffer;
import com.valredex.hongkongcard.utility.WotPagerAdapter;
import com.valredex.hongkongcard.utility.slidemenu.CircleIndicator;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;
import com.valredex.hongkongcard.view.ListViewInsideScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePageFragment extends Fragment {

    /**
     * Set in onAttach and set back to null in onDetach; every listener and the request callback
     * reach the activity through it.
     */
    private Activity mContext;
    private View rootContainer;
    private EditText searchBar;
    private View suggestListContainer;
    private View headerContainer;
    private ListView suggestList;
    private ArrayAdapter<String> adapter;
    private int tagCloudHeightDp = 30;
    /**
     * Flipped on each tap of the second right action-bar icon and chooses between the hide and
     * show animations; it changes at the tap, not when the animation ends.
     */
    protected boolean isSearchBarShow = false;
    private View view;
    private AutoScrollViewPager viewPager;
    /**
     * Banner entries from the response's "adTab" array; its length also sets the pager's starting
     * position in initWot.
     */
    private JSONArray wotArray;
    /**
     * Always two slots, filled from entries 0 and 1 of the response's "cards" array; initCard and
     * both card click listeners read them by index.
     */
    WelcomeOffer[] cardList = new WelcomeOffer[2];
    
    protected ListViewInsideScrollView privilegeListView;
    protected HKCListAdapter privilegeListAdapter;
    LinkedHashMap<String, Object> privilegeList;
    private ScrollView scrollViewBottom;
    private LinearLayout linearLayoutPrivilege;
    
    private RecyclerView woRecyclerView;
    
    /**
     * Replaced on each successful response; woKeys holds the card ids of its values in the map's
     * insertion order.
     */
    LinkedHashMap<String, Object> welcomeOfferList = new LinkedHashMap<String, Object>();
    LinkedList<String> woKeys = new LinkedList<String>();
    
    private LinearLayout linearLayoutWo;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_home_page, container, false);
        viewPager = (AutoScrollViewPager)view.findViewById(R.id.pager);
        scrollViewBottom = (ScrollView)view.findViewById(R.id.scrollView_bottom);
        linearLayoutPrivilege = (LinearLayout)view.findViewById(R.id.linearLayout_privilege);
        linearLayoutWo = (LinearLayout)view.findViewById(R.id.linearLayout_wo);
        woRecyclerView = (RecyclerView)view.findViewById(R.id.wo_recycler_view);

        initActionBar();
        
        rootContainer = view.findViewById(R.id.root_container);
        
        searchBar = (EditText) view.findViewById(R.id.search_bar);
        suggestListContainer = view.findViewById(R.id.suggest_list_container);
        suggestList = (ListView) view.findViewById(R.id.suggest_list);
        // Horizontal orientation makes the welcome-offer row scroll sideways instead of stacking
        // inside the page.
        LinearLayoutManager layoutManager  
        = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        woRecyclerView.setLayoutManager(layoutManager);
        
        
        privilegeListView = (ListViewInsideScrollView) view.findViewById(R.id.privilege_listview);
        privilegeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is passed as an Object and cast to Privilege in
                // startPrivilegeActivity, so the adapter must hold Privilege items.
                Object item = parent.getAdapter().getItem(position);
                if(item != null){
                    startPrivilegeActivity(item);
                }
                
            }
        });
        privilegeListAdapter = new PrivilegeListAdapter(mContext);
        privilegeListView.setAdapter(privilegeListAdapter);
         
        GeneralRequest request = new GeneralRequest(mContext);
        // The callback runs after onCreateView has returned, so it works on the captured view and
        // the fields set above rather than on anything local to this method.
        request.getTagCloud(new MyCallback
                () {
            
            @Override
            public void onSuccess(Object resp) {
                try {
                    wotArray = ((JSONObject) resp).getJSONArray("adTab");
                    
                    HKC.setWotArray(wotArray);
                    
                    // With no slides the pager stays hidden, as it has no page to show.
                    if (wotArray.length() > 0) {
                        initWot(view);
                    }
                    linearLayoutWo.setVisibility(View.VISIBLE);
                    linearLayoutPrivilege.setVisibility(View.VISIBLE);
                    
                    // Privileges come from "privileges" then "data"; the adapter is only filled
                    // when at least one entry exists and the fragment is still attached.
                    privilegeList = Privilege.makeAllAsHashMap(((JSONObject) resp).getJSONObject("privileges").getJSONArray("data"));
                    String[] listString = privilegeList.keySet().toArray(new String[privilegeList.size()]);
                    if(listString.length>0 && mContext != null){
                        privilegeListAdapter.addItemList(privilegeList);
                        privilegeListAdapter.notifyDataSetChanged();
                    }

                    // A missing key or fewer than two entries in "cards" throws here, is caught
                    // below, and skips every later step, so with one card the welcome-offer row
                    // never gets an adapter even though its container was already made visible.
                    cardList[0] = WelcomeOffer.make(((JSONObject) resp).getJSONArray("cards").getJSONObject(0));
                    cardList[1] = WelcomeOffer.make(((JSONObject) resp).getJSONArray("cards").getJSONObject(1));

                    initCard(view);
                    welcomeOfferList = WelcomeOffer.makeAllAsHashMap(((JSONObject) resp).getJSONArray("welcomeoffers"));
                    String[] woListString = welcomeOfferList.keySet().toArray(new String[welcomeOfferList.size()]);
                    // Cleared before refilling so card ids from an earlier response are not kept
                    // next to the new ones.
                    woKeys.clear();
                    if(woListString.length>0 && mContext != null){

                        for (Map.Entry<String, Object> entry : welcomeOfferList.entrySet()) {
                            WelcomeOffer welcomeOffer = (WelcomeOffer)entry.getValue();
                            woKeys.add(welcomeOffer.getCardId());
                            
                        }
                    }
                    // An adapter is set even when the key list is empty, giving the row zero items
                    // rather than none.
                    woRecyclerView.setAdapter(new WoRecyclerViewAdapter(mContext,woKeys,welcomeOfferList));
                    
                } catch (Exception e) {
                    HKC.log("tag cloud JSON error", e.toString());
                }
                
            
            }
            
            @Override
            public void onError(int errorCode, String errorMsg) {
                HKC.log("tag cloud error", errorCode + errorMsg);
            }
        });
       
        
        View header = inflater.inflate(R.layout.search_suggest_header, null);
        headerContainer = header.findViewById(R.id.header_container);
        // The false flag makes the header unselectable, so taps on it fire no item click and item
        // clicks never receive its null data.
        suggestList.addHeaderView(header, null, false);
        
        ArrayList<String> searchHistory = HKC.getSearchHistory(mContext);
        // The history header is shown only when there is history; otherwise it keeps whatever
        // visibility the layout gives it.
        if(searchHistory.size() > 0){
            headerContainer.setVisibility(View.VISIBLE);
            suggestList.setHeaderDividersEnabled(true);
        }
        
        adapter = new ArrayAdapter<String>(mContext, R.layout.search_suggest_list_item, HKC.getSearchHistory(mContext));
        
        suggestList.setAdapter(adapter);
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus alone controls the list: gaining it shows history or suggestions, losing
                // it hides them.
                if (hasFocus) {
                    suggestListContainer.setVisibility(View.VISIBLE);
                } else {
                    suggestListContainer.setVisibility(View.GONE);
                }
            }
        });
        searchBar.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning false leaves every key to the EditText's own handling and to the
                    // editor-action listener below.
                    return false;
            }
        });
        
        searchBar.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text replaces the list with words matching the text and hides the
                // history header; clearing the text brings back the history and its header, but
                // only when history exists.
                if(s.length() > 0){
                    adapter.clear();
                    headerContainer.setVisibility(View.GONE);
                    suggestList.setHeaderDividersEnabled(false);
                    adapter.addAll(HKC.getSuggestWordList(mContext, s.toString()));
                } else {
                    adapter.clear();
                    if(!HKC.getSearchHistory(mContext).isEmpty()){
                        headerContainer.setVisibility(View.VISIBLE);
                        suggestList.setHeaderDividersEnabled(true);
                        adapter.addAll(HKC.getSearchHistory(mContext));
                    }
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // A newline at the end of the text is removed with a delete key event before the
                // text is read, so the search receives the query without it.
                if( s.length() > 0 && s.charAt(s.length()-1)=='\n'){
                    searchBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    HKC.startSearchResultActivity(mContext, searchBar.getText().toString());
                } 
            }
        });

        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Stays false for blank input, so the key event goes on to default handling after
                // the toast.
                boolean handled = false;
                // Input made only of spaces counts as empty because it is trimmed before the
                // check.
                if(v.getText().toString().trim().equals("")){
                    HKC.toast(getString(R.string.search_empty), Toast.LENGTH_SHORT);
                } else {
                    if (event == null) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {

                            HKC.startSearchResultActivity(mContext, v.getText().toString());
                            handled = true;
                            // Captures when our software IME presses its 'done' or 'search' button
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            // Capture when Enter is pressed on a physical keyboard

                            HKC.startSearchResultActivity(mContext, v.getText().toString());
                            handled = true;
                        }
                    }
                }
                
                return handled;
            }
        });
        
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the Strings put into the ArrayAdapter; the header cannot be clicked,
                // so the cast never meets its data.
                HKC.startSearchResultActivity(mContext, (String)parent.getAdapter().getItem(position));
            }
        });
        
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onDetach() {
        // Reverses what initActionBar set on the activity, the header image and ignored scroll
        // views, before the reference is dropped.
        super.onDetach();
        
        ((MainActivity) mContext).isShowActionBarHeaderImage(false);
        ((MainActivity) mContext).clearIgnoredViews();
        
        mContext = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The pager is created in onCreateView, which runs before onResume, so it exists here;
        // stopping in onPause keeps the slides from advancing while the screen is hidden.
        viewPager.startAutoScroll();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        viewPager.stopAutoScroll();
    }

    private void initActionBar(){
        Activity activity = getActivity();
        // The check compares the exact class, so a subclass of MainActivity gets none of this
        // set-up.
        if( activity.getClass() == MainActivity.class){
            ((MainActivity) activity).setActionBarTitle("");
            ((MainActivity) activity).isShowRightIcon2(true);
            ((MainActivity) activity).changeRightIcon2Font(2);
            ((MainActivity) activity).setRightIcon2Text("\uE765");
            ((MainActivity) activity).setRightIcon2OnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding moves the bar up by 50dp over 300 ms, hides the suggestion list at
                    // the start and sets the bar GONE at the end so it no longer takes space.
                    if(isSearchBarShow){
                        isSearchBarShow = false;
                        ObjectAnimator hideBarAnim =
                                ObjectAnimator.ofFloat(searchBar, "translationY", 
                                        0, -HKC.dp2px(50));

                        hideBarAnim.setDuration(300);
                        hideBarAnim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                suggestListContainer.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                searchBar.setVisibility(View.GONE);
                                suggestListContainer.setVisibility(View.GONE);
                                // getCurrentFocus can be null when nothing is focused, and then
                                // there is no window token to close the keyboard from.
                                if(mContext.getCurrentFocus()!=null) { // close soft keyboard
                                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), 0);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        
                        hideBarAnim.start();
                    } else {
                        isSearchBarShow = true;

                        // Showing makes the bar visible before it moves from 50dp above down to
                        // its place, and opens the suggestion list only once the slide ends.
                        ObjectAnimator showBarAnim =
                                ObjectAnimator.ofFloat(searchBar, "translationY", 
                                        -HKC.dp2px(50), 0);
                        showBarAnim.setDuration(300);
                        showBarAnim.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                searchBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                searchBar.setVisibility(View.VISIBLE);
                                suggestListContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        showBarAnim.start();
                       
                    }
                }
            });
            ((MainActivity) activity).isShowRightIcon(false);
            ((MainActivity) activity).isShowRightMenu(false);
            ((MainActivity) activity).setSlidingTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            ((MainActivity) activity).isShowActionBarHeaderImage(true);
            ((MainActivity) activity).addSlideMenuIgnoredScrollView(scrollViewBottom,viewPager);
            ((MainActivity) activity).addSlideMenuIgnoredScrollView(scrollViewBottom,woRecyclerView);
        }
    }
    
    private void initWot(View view){
        // Called only when the response has at least one banner entry, which keeps the modulo
        // below from dividing by zero.
        WotPagerAdapter pagerAdapter = new WotPagerAdapter(getChildFragmentManager());

        // The looping adapter lets the pager start at a huge position and scroll either way
        // without reaching an end.
        viewPager.setAdapter(pagerAdapter.setInfiniteLoop(true));

        CircleIndicator defaultIndicator = (CircleIndicator) view.findViewById(R.id.indicator_default);
        defaultIndicator.setViewPager(viewPager);
        // The pager is then moved near the middle of its loop: Integer.MAX_VALUE/2 is 1073741823;
        // with 4 slides the remainder 3 is subtracted to give 1073741820, a multiple of 4, and
        // with 3 slides the remainder is 0.
        pagerAdapter.notifyDataSetChanged();
        // start near the middle of the infinite loop, aligned to the first page
        viewPager.setCurrentItem(Integer.MAX_VALUE/2 - Integer.MAX_VALUE/2 % wotArray.length());

        viewPager.setVisibility(View.VISIBLE);
        // Each slide stays for 15000 ms, that is 15 seconds, before auto-scroll moves on.
        viewPager.setInterval(15000);
        viewPager.startAutoScroll();
        
        // Height follows a 560 by 300 ratio of the indicator's width plus 100dp; a 1080 px wide
        // indicator gives about 578 px plus the 100dp, and before layout getWidth returns 0 so
        // only the 100dp remains.
        int pagerHeight = (int)( (defaultIndicator.getWidth() / 560.0f) * 300.0f + 
                HKC.dp2px(100) );
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pagerHeight));
         
    }
    /**
     * Rounds half up: 30dp at density 2.0 gives 60.5 and then 60 px, and at density 1.5 gives 45.5
     * and then 45 px.
     */
    public int getPx(int dimensionDp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dimensionDp * density + 0.5f);
    }
   

    /**
     * Expects both cardList slots filled, as done just before the call in the request callback; a
     * null slot would fail at the first getter.
     */
    private void initCard(View view) {
        
        LinearLayout cardLayout = (LinearLayout)view.findViewById(R.id.linearLayout_card);
        LinearLayout firstCard = (LinearLayout)view.findViewById(R.id.first_card_item);
        LinearLayout secondCard = (LinearLayout)view.findViewById(R.id.second_card_item);
        TextView  firstCardName = (TextView)view.findViewById(R.id.first_card_name);
        TextView  secondCardName = (TextView)view.findViewById(R.id.second_card_name);
        ImageView firstCardImage = (ImageView)view.findViewById(R.id.first_card_image);
        ImageView secondCardImage = (ImageView)view.findViewById(R.id.second_card_image);
        Button firstApplyNow = (Button)view.findViewById(R.id.first_apply_now);
        Button secondApplyNow = (Button)view.findViewById(R.id.second_apply_now);
        
        firstCard.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startWelcomeOfferActivity(cardList[0]);

            }
        });
        
        secondCard.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startWelcomeOfferActivity(cardList[1]);


            }
        });
        
        // resetViewBeforeLoading clears the old picture before the new one arrives, caching in
        // memory and on disk avoids reloading, and RGB_565 uses two bytes per pixel with no alpha
        // channel.
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
                
        imageLoader.displayImage(cardList[0].getCardFace(), firstCardImage, options);
        imageLoader.displayImage(cardList[1].getCardFace(), secondCardImage, options);
        firstCardName.setText(cardList[0].getCardName());
        secondCardName.setText(cardList[1].getCardName());
        
        // An empty apply URL hides the button; otherwise it is shown with the card's apply text,
        // or the default string when that text is blank after trimming.
        if ( !cardList[0].getApplyUrl().equals("") ) {
            firstApplyNow.setText( // apply now button text
                    cardList[0].getApplyText().trim().length() == 0 ?
                            mContext.getString(R.string.apply_now_default) : cardList[0].getApplyText()
                            );
            firstApplyNow.setVisibility(View.VISIBLE);
            firstApplyNow.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", cardList[0].getApplyUrl());
                    mContext.startActivity(intent);
                }
            });
        } else{
            firstApplyNow.setVisibility(View.GONE);
        }

        // The second card follows the same rules as the first, reading slot 1 for its URL and
        // text.
        if ( !cardList[1].getApplyUrl().equals("") ) {
            secondApplyNow.setText( // apply now button text
                    cardList[1].getApplyText().trim().length() == 0 ?
                            mContext.getString(R.string.apply_now_default) : cardList[1].getApplyText()
                            );
            secondApplyNow.setVisibility(View.VISIBLE);
            secondApplyNow.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", cardList[1].getApplyUrl());
                    mContext.startActivity(intent);
                }
            });
        } else{
            secondApplyNow.setVisibility(View.GONE);
        }
        
        // The card section is revealed only after both cards are filled in, so partial cards are
        // never shown.
        cardLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A non-external privilege is passed whole as the "item" extra to PrivilegeActivity; an
     * external one opens its URL in WebViewActivity and the first intent goes unused.
     */
    protected void startPrivilegeActivity(Object item){
        
        Intent intent = new Intent(mContext, PrivilegeActivity.class);
        Privilege pri = (Privilege)item;
        if(!pri.isExternal()){

            intent.putExtra("item", pri);
            startActivity(intent);
        }else{
            Intent webViewIntent = new Intent(mContext, WebViewActivity.class);
            webViewIntent.putExtra("url", pri.getExternalUrl());
            startActivity(webViewIntent);
        }
    }
    
    

    /**
     * Mirrors startPrivilegeActivity for a WelcomeOffer: non-external offers go as the "item"
     * extra to WelcomeOfferActivity, external ones open their URL in WebViewActivity.
     */
    protected void startWelcomeOfferActivity(Object item){
        
        Intent intent = new Intent(mContext, WelcomeOfferActivity.class);
        WelcomeOffer wo = (WelcomeOffer)item;
        if(!wo.isExternal()){

            intent.putExtra("item", wo);
            startActivity(intent);
        }else{
            Intent webViewIntent = new Intent(mContext, WebViewActivity.class);
            webViewIntent.putExtra("url", wo.getExternalUrl());
            startActivity(webViewIntent);
        }
    }
}
