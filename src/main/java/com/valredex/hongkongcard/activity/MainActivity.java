/*
 * Hosts the app's main screen: a custom action bar, a left category menu and a right sub-category
 * menu in a sliding drawer, a fragment container, a banner ad and a self-showing interstitial ad.
 * Startup reads alert/share flags from the saved state or intent extras, builds the action bar and
 * both menus from the category map held in HKC, then simulates a left-menu click to load the first
 * screen. Left-menu clicks fill the right menu with a category's sub-ranges and route to
 * selectCategory, which swaps the fragment or starts another activity. Fragments drive the action
 * bar and menu through the public helpers, and a device shake toggles dark mode.
 */
package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.fragment.AboutUsFragment;
import com.valredex.hongkongcard.activity.fragment.AlertFragment;
import com.valredex.hongkongcard.activity.fragment.BlogListFragment;
import com.valredex.hongkongcard.activity.fragment.HomePageFragment;
import com.valredex.hongkongcard.activity.fragment.LoginFragment;
import com.valredex.hongkongcard.activity.fragment.PrivilegeListFragment;
import com.valredex.hongkongcard.activity.fragment.ShareFragment;
import com.valredex.hongkongcard.activity.fragment.ThemeFragment;
import com.valredex.hongkongcard.activity.fragment.TopicListFragment;
import com.valredex.hongkongcard.activity.fragment.TopicListHistoryFragment;
import com.valredex.hongkongcard.activity.fragment.WelcomeOfferListFragment;
import com.valredex.hongkongcard.adapter.LeftMenuAdapter;
import com.valredex.hongkongcard.adapter.RightMenuAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.GeneralRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Alert;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.model.User;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;
import com.valredex.hongkongcard.view.IconTextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.squareup.seismic.ShakeDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MainActivity extends FragmentActivity implements ShakeDetector.Listener{

    private SlidingMenu mSlidingMenu;
    /**
     * The fragment last placed in the container by switchFragment, or the one the fragment manager
     * restored; hearShake and onActivityResult call switchTheme on it when it is a ThemeFragment.
     */
    private Fragment mCurrentFragment;
    private ListView mListViewLeftMenu;
    private ListView mListViewRightMenu;
    private ImageView mActionBarHeaderImage;
    private TextView mActionBarTitle;
    private IconTextView mActionBarLeftIcon;
    private IconTextView mActionBarRightIcon;
    private IconTextView mActionBarRightIcon2;
    private RightMenuAdapter mListViewRightAdapter;
    private ActionBar mActionBar;
    private LeftMenuAdapter mListViewLeftAdapter;
    private GA ga;
    /**
     * Static, so it outlives this activity. A left-menu click stores a category id here, and
     * initLeftMenu turns a nonzero value into that category's list index, which reInit then
     * selects. Example: clicking catId 12 stores 12; if that category sits at index 3, the next
     * initLeftMenu rewrites it to 3.
     */
    private static int lastReadPage = 0;
    /**
     * Request code for SettingActivity; onActivityResult checks it so that only a returning
     * settings screen triggers a theme refresh.
     */
    private static final int REQUEST_SETTING=1;
    private PublisherAdView adView;
    private PublisherInterstitialAd mPublisherInterstitialAd;
    /**
     * The sub-category list last built from a left-menu click; the right menu's back entry reloads
     * it after drilling into a sub-parent.
     */
    private LinkedHashMap<String, Category> finalSubCat;
    private View bannerContainer;
    private ShakeDetector mShakeDetector;
    Alert alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // A saved bundle takes precedence, so intent extras are read only on a fresh start.
        Bundle finalBundle = savedInstanceState;
        if(finalBundle == null){
            finalBundle = getIntent().getExtras();
        }

        if (finalBundle != null){

            // Only one flag is set even if both keys are present, and alert wins.
            if(finalBundle.containsKey("alert")){
                HKC.setFromAlert(true);
            }else if(finalBundle.containsKey("share")){
                HKC.setFromShare(true);
            }
        }

        // Without a category map the menus cannot be built, so the activity relaunches and none of
        // the views, ads or detectors below are set up.
        if(HKC.getCategory() == null){
            ActivityHelper.reLaunch(this);
        }else{
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mShakeDetector = new ShakeDetector(this);
            mShakeDetector.start(sensorManager);
            // Order matters: the menus must exist before selectLeftMenuItem runs below, and
            // initLeftMenu also records the alert and share positions read further down.
            initActionBar();
            initMenu();

            mPublisherInterstitialAd = new PublisherInterstitialAd(this);


            mPublisherInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_unit_id_interstitial));
            requestNewInterstitial();
            // Every completed interstitial load shows the ad at once, so each
            // requestNewInterstitial call leads to a full-screen ad when the load succeeds.
            mPublisherInterstitialAd.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded(){
                    mPublisherInterstitialAd.show();
                }
            });


            bannerContainer = findViewById(R.id.banner_container);
            ImageView bannerCloseBtn = (ImageView) findViewById(R.id.banner_close_btn);
            adView = (PublisherAdView) findViewById(R.id.adView);

            // The banner container stays hidden until an ad actually loads. Later requestNewBanner
            // calls can show it again after the close button has hidden it.
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded(){
                    bannerContainer.setVisibility(View.VISIBLE);
                }
            });

            bannerCloseBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    adView.pause();
                    bannerContainer.setVisibility(View.GONE);
                }
            });

            // Created before the first simulated menu click below, because the left-menu click
            // handler sends a GA event through this field.
            ga = new GA((HKC)this.getApplicationContext());

            // After recreation the fragment manager has already restored the displayed fragment,
            // so only the reference is recovered; a fresh start simulates a click on the first
            // left-menu item.
            if (savedInstanceState != null){
                if (mCurrentFragment == null) {
                    mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
                }
            }else{
                if (mCurrentFragment == null) {
                    selectLeftMenuItem(0);
                }

            }

            // Runs after the default selection, so a launch from an alert first loads item 0 and
            // then jumps to the alert entry. Clearing the flag keeps later recreations from
            // jumping again.
            if(HKC.isFromAlert()){
                selectLeftMenuItem(HKC.getAlertPos());
                HKC.setFromAlert(false);
            }

            if(HKC.isFromShare()){
                selectLeftMenuItem(HKC.getSharePos());
                HKC.setFromShare(false);
            }
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (alert != null) outState.putParcelable("alert", alert); // its presence means "opened from an alert"
        super.onSaveInstanceState(outState);
    }


    /**
     * Builds an empty ad request; loading starts asynchronously and the listener set in onCreate
     * shows the result.
     */
    private void requestNewInterstitial() {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mPublisherInterstitialAd.loadAd(adRequest);
    }

    private void requestNewBanner(){
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

        adView.loadAd(adRequest);
    }

    /**
     * Must run before initMenu's click handlers need the icons, and before fragments call the
     * action bar setters, which quietly do nothing while these views are null.
     */
    public void initActionBar(){
        mActionBar = this.getActionBar();

        View mCustomView = LayoutInflater.from(this).inflate(R.layout.view_action_bar_main,null);

        mActionBarHeaderImage = (ImageView)mCustomView.findViewById(R.id.home_header_logo);
        mActionBarTitle = (TextView)mCustomView.findViewById(R.id.action_bar_title);
        mActionBarLeftIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_left_icon);
        mActionBarRightIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon);
        mActionBarRightIcon2= (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon_2);

        mActionBarTitle.setText("Master Hong Kong ▼");

        // Both icons switch to typeface 2 so their text renders as glyphs; the second right icon
        // keeps the default typeface.
        mActionBarLeftIcon.changeTypeface(2);
        mActionBarLeftIcon.setText("\ue763");

        mActionBarRightIcon.changeTypeface(2);
        mActionBarRightIcon.setText("\ue759");

        mActionBarRightIcon2.setText("f");

        mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the left drawer: open if closed, closed if open.
                mSlidingMenu.showMenu(!mSlidingMenu.isMenuShowing());
            }
        });

        mActionBarRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSlidingMenu.showSecondaryMenu(!mSlidingMenu.isSecondaryMenuShowing());
            }
        });

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    public void initMenu(){
        // LEFT_RIGHT gives a drawer on each side, with the left layout as the primary menu and the
        // right layout as the secondary one; isShowRightMenu can later drop the right side.
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
        mSlidingMenu.setBehindWidthRes(R.dimen.menu_width);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        mSlidingMenu.setMenu(R.layout.menu_main_left);
        mSlidingMenu.setSecondaryMenu(R.layout.menu_main_right);

        mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener(){
            @Override
            public void onOpen() {
                // Any open soft keyboard is hidden each time a drawer opens, so it does not cover
                // the menu.
                if(getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                // For a logged-in user each drawer opening refreshes data through GeneralRequest;
                // the callback then reads the updated notice count from the current user. Errors
                // are ignored and the badge keeps its old state.
                if(HKC.isLoggedIn()){
                    GeneralRequest request = new GeneralRequest(MainActivity.this);
                    request.config(new MyCallback() {
                        @Override
                        public void onSuccess(Object resp) {
                            if (HKC.getNoticeCount() != null) {
                                TextView noticeCount = HKC.getNoticeCount();
                                User user = HKC.getCurrentUser();
                                // An empty or zero count hides the badge; 1 to 99 is shown as is,
                                // and anything larger is capped. Example: "150" shows "99+", "7"
                                // shows "7", "0" hides it.
                                if (!user.getForumNotice().equals("") && Integer.parseInt(user.getForumNotice()) > 0) {
                                    if (Integer.parseInt(user.getForumNotice()) <= 99) {
                                        noticeCount.setText(user.getForumNotice());
                                        noticeCount.setVisibility(View.VISIBLE);
                                    } else {
                                        noticeCount.setText("99+");
                                        noticeCount.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    noticeCount.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {

                        }
                    });
                }

            }
        });

        initLeftMenu();
        initRightMenu();

    }

    public void initLeftMenu(){
        // The category map is copied so the adapter gets its own LinkedHashMap, keeping HKC's
        // insertion order, which the list positions below depend on.
        LinkedHashMap<String, Category> catList = new LinkedHashMap<String, Category>();

        mListViewLeftMenu = (ListView)findViewById(R.id.menu_main_left_list);
        mListViewLeftMenu.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        catList.putAll(HKC.getCategory());

        List<Category>l=new ArrayList<>(catList.values());
        int readCatId = lastReadPage;
        // Records the list index of the alert and share entries for onCreate's jumps, and converts
        // a stored category id in lastReadPage into its index. A zero value skips the conversion,
        // so item 0 is assumed.
        for(Category item: l){
            if(item.getType() == Category.TYPE_ALERT){
                HKC.setAlertPos(l.indexOf(item));
            }
            if(item.getType() == Category.TYPE_SHARE){
                HKC.setSharePos(l.indexOf(item));
            }

            if(readCatId != 0 && Integer.parseInt(item.getCatId()) == readCatId){
                lastReadPage = l.indexOf(item);
            }
        }

        mListViewLeftAdapter = new LeftMenuAdapter(catList);
        mListViewLeftMenu.setAdapter(mListViewLeftAdapter);
        mListViewLeftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                LeftMenuAdapter adapter = (LeftMenuAdapter)adapterView.getAdapter();
                Category category = (Category)adapter.getItem(i);

                // Only content categories rebuild the right menu; the other types leave it showing
                // the previous list.
                switch (category.getType()){

                    case Category.TYPE_HOME_PAGE:
                        // The home page also requests a new interstitial, then falls through so it
                        // builds its right menu like the content categories.
                        requestNewInterstitial();
                        // falls through to rebuild the right menu

                    case Category.TYPE_CATEGORY:
                    case Category.TYPE_WELCOME_OFFER:
                    case Category.TYPE_PRIVILEGE:
                    case Category.TYPE_BLOG:
                        finalSubCat = new LinkedHashMap<>();
                        LinkedHashMap<String, Category> subCat = category.getRange();

                        // When sub-ranges exist, a synthetic entry that stands for the whole
                        // category is put first, keyed by the parent's range id and carrying the
                        // parent's name as its description.
                        if(subCat.size() > 0) {
                            Category allCat = new Category();

                            String rangeId = category.getRangeId();
                            allCat.setCatId(category.getCatId());
                            allCat.setRangeId(rangeId);
                            allCat.setName("全部");
                            allCat.setDesc(category.getName());
                            // Range ids 1 to 4 make the synthetic entry a TYPE_ALL item, which
                            // selectCategory opens as a topic list. Any other id is used directly
                            // as the type. Example: rangeId "3" gives TYPE_ALL, and rangeId "7"
                            // gives type 7.
                            if (Integer.parseInt(rangeId) >= 1 && Integer.parseInt(rangeId) <= 4) {
                                allCat.setType(Category.TYPE_ALL);
                            } else {
                                allCat.setType(Integer.parseInt(rangeId));
                            }

                            finalSubCat.put(allCat.getRangeId(), allCat);
                        }

                        // putAll follows the synthetic entry, so that entry stays first; a
                        // sub-range with the same key would replace its value but keep that first
                        // position.
                        finalSubCat.putAll(subCat);

                        mListViewRightAdapter.setItemList(finalSubCat);
                        mListViewRightAdapter.notifyDataSetChanged();
                        break;
                }

                // Profile and setting open other activities, so they do not move the highlighted
                // row or send a GA screen event.
                if(category.getType() != Category.TYPE_PROFILE && category.getType() != Category.TYPE_SETTING){
                    adapter.setClickPosition(i);
                    adapter.notifyDataSetChanged();

                    ga.send(category.getName());
                }

                // Login, profile and setting are not remembered as the last read page, so reInit
                // returns to the previous content screen instead.
                if(category.getType() != Category.TYPE_LOGIN && category.getType() != Category.TYPE_PROFILE && category.getType() != Category.TYPE_SETTING) {
                    lastReadPage = Integer.parseInt(category.getCatId());
                }

                // The home page and these utility screens hide the banner; every other category
                // loads a fresh one.
                if(category.getType() != Category.TYPE_HOME_PAGE && category.getType() != Category.TYPE_LOGIN && category.getType() != Category.TYPE_PROFILE && category.getType() != Category.TYPE_SETTING && category.getType() != Category.TYPE_ABOUT_US){
                    requestNewBanner();
                }else{
                    bannerContainer.setVisibility(View.GONE);
                }

                selectCategory(category);
            }
        });
    }

    public void initRightMenu(){
        // The adapter starts empty and is filled only by left-menu clicks.
        mListViewRightMenu = (ListView)findViewById(R.id.menu_main_right_list);
        mListViewRightMenu.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListViewRightAdapter= new RightMenuAdapter();
        mListViewRightMenu.setAdapter(mListViewRightAdapter);
        mListViewRightMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            LinkedHashMap<String, Category> finalSubChildCat;
                Category category = (Category)adapterView.getAdapter().getItem(i);

                // Back and sub-parent entries only change the list shown in the right menu; every
                // other entry is opened as a screen.
                switch (category.getType()){
                    case Category.TYPE_BACK:
                        mListViewRightAdapter.setItemList(finalSubCat);
                        mListViewRightAdapter.notifyDataSetChanged();
                        break;

                    case Category.TYPE_SUB_PARENT:

                        finalSubChildCat = new LinkedHashMap<>();

                        Category backCat=new Category();

                        // The back entry is keyed "-4" and placed first, so it heads the child
                        // list; its name is the parent's name.
                        backCat.setRangeId("-4");
                        backCat.setType(Category.TYPE_BACK);
                        backCat.setName(category.getName());

                        finalSubChildCat.put(backCat.getRangeId(),backCat);

                        finalSubChildCat.putAll(category.getRange());

                        mListViewRightAdapter.setItemList(finalSubChildCat);
                        mListViewRightAdapter.notifyDataSetChanged();
                        break;

                    default:
                        // The GA label is the type prefix from the category, a dash and the
                        // entry's name.
                        ga.send(category.getPrefixParentName(category.getType()) + " - " + category.getName());
                        requestNewBanner();
                        selectCategory(category);
                        break;
                }

            }
        });
    }

    /**
     * Fragment screens receive the category as arguments through toBundle. Profile opens its own
     * activity with no result, while settings is started for a result. Types without a case here
     * change nothing but still close the menu below.
     */
    public void selectCategory(Category cat){
        Fragment fragment;

        switch (cat.getType()){

            case Category.TYPE_LOGIN:
                switchFragment(new LoginFragment());
                break;

            case Category.TYPE_HISTORY:
                switchFragment(new TopicListHistoryFragment());
                break;

            case Category.TYPE_PROFILE:
                Intent intent = new Intent(this,ProfileActivity.class);
                startActivity(intent);
                break;

            case Category.TYPE_SETTING:
                intent = new Intent(this,SettingActivity.class);
                startActivityForResult(intent,REQUEST_SETTING);

                break;

            case Category.TYPE_WELCOME_OFFER:
                fragment = new WelcomeOfferListFragment();
                fragment.setArguments(cat.toBundle());
                switchFragment(fragment);
                break;

            case Category.TYPE_PRIVILEGE:
                fragment = new PrivilegeListFragment();
                fragment.setArguments(cat.toBundle());
                switchFragment(fragment);
                break;

            case Category.TYPE_BLOG:
                fragment = new BlogListFragment();
                fragment.setArguments(cat.toBundle());
                switchFragment(fragment);
                break;

            case Category.TYPE_SHARE:
                fragment = new ShareFragment();
                fragment.setArguments(cat.toBundle());
                switchFragment(fragment);
                break;

            case Category.TYPE_ABOUT_US:
                fragment = new AboutUsFragment();
                fragment.setArguments(cat.toBundle());
                switchFragment(fragment);
                break;

            case Category.TYPE_ALERT:
                fragment = new AlertFragment();
                fragment.setArguments(cat.toBundle());
                switchFragment(fragment);
                break;

            case Category.TYPE_CATEGORY:
            case Category.TYPE_ALL:
                fragment = new TopicListFragment();
                fragment.setArguments(cat.toBundle());
                switchFragment(fragment);
                break;

            case Category.TYPE_HOME_PAGE:
                fragment = new HomePageFragment();
                fragment.setArguments(cat.toBundle());
                switchFragment(fragment);
                break;
        }

        Handler handler = new Handler();
        // The drawers close 350 ms later, for every type including those that start another
        // activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSlidingMenu.showContent();
            }
        }, 350);
    }

    private void selectLeftMenuItem(int index) {
        // Only the upper bound is checked, so a negative index reaches performItemClick. Going
        // through performItemClick runs the full left-menu handler, with its ads, GA event and
        // right-menu rebuild, just as a real tap would.
        if(index < mListViewLeftAdapter.getCount()){
            mListViewLeftMenu.performItemClick(mListViewLeftMenu.getChildAt(index), index, mListViewLeftAdapter.getItemId(index));
        }
    }

    private void switchFragment(Fragment newFragment) {
        // The transaction replaces the container without adding to the back stack, so Back does
        // not return to the previous fragment.
        this.mCurrentFragment = newFragment;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_container, this.mCurrentFragment);
        transaction.commit();
    }

    /**
     * Reloads the category map from the server, rebuilds the left menu and selects the remembered
     * page, whose id initLeftMenu has just converted to a list index. Errors leave the current
     * menu unchanged.
     */
    public void reInit(){
        GeneralRequest request = new GeneralRequest(this);
        request.config(new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                // The response is expected to be a map holding the category map under the
                // "category" key; any other shape fails this cast.
                LinkedHashMap<String,Category> category = (LinkedHashMap<String, Category>)((HashMap<String,Object>) resp).get("category");
                HKC.setCategory(category);

                initLeftMenu();
                selectLeftMenuItem(lastReadPage);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });

    }

    /**
     * These action bar helpers are for fragments; each does nothing when initActionBar has not
     * run, as happens after a relaunch.
     */
    public void isShowActionBarHeaderImage(boolean isShow){
        if(mActionBarHeaderImage != null){
            mActionBarHeaderImage.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public ImageView getActionBarHeaderImage(){
        return mActionBarHeaderImage;
    }

    public void setActionBarTitle(String title){
        if(mActionBarTitle != null){
            mActionBarTitle.setText(title);
        }
    }

    public void setActionBarTitleOnClick(View.OnClickListener l){
        if(mActionBarTitle != null){
            mActionBarTitle.setOnClickListener(l);
        }
    }

    /**
     * The right icon toggles the secondary menu unless a fragment replaces its click listener
     * through setRightIconOnClick.
     */
    public void isShowRightIcon(boolean isShow){
        if(mActionBarRightIcon != null){
            mActionBarRightIcon.setVisibility(isShow ? View.VISIBLE: View.GONE);
        }
    }

    public void isShowRightIcon2(boolean isShow){
        if(mActionBarRightIcon2 != null){
            mActionBarRightIcon2.setVisibility(isShow ? View.VISIBLE: View.GONE);
        }
    }

    public void changeRightIconFont(int font){
        if(mActionBarRightIcon != null){
            mActionBarRightIcon.changeTypeface(font);
        }
    }

    public void changeRightIcon2Font(int font){
        if(mActionBarRightIcon2 != null){
            mActionBarRightIcon2.changeTypeface(font);
        }
    }

    public void setRightIconText(String iconText){
        if(mActionBarRightIcon != null){
            mActionBarRightIcon.setText(iconText);
        }
    }

    public void setRightIcon2Text(String iconText){
        if(mActionBarRightIcon2 != null){
            mActionBarRightIcon2.setText(iconText);
        }
    }

    public void setRightIconOnClick(View.OnClickListener l){
        if(mActionBarRightIcon != null){
            mActionBarRightIcon.setOnClickListener(l);
        }
    }

    public void setRightIcon2OnClick(View.OnClickListener l){
        if(mActionBarRightIcon2 != null){
            mActionBarRightIcon2.setOnClickListener(l);
        }
    }

    /**
     * The menu helpers likewise do nothing if initMenu has not run.
     */
    public void setSlidingTouchModeAbove(int touchModeAbove){
        if(mSlidingMenu != null){
            mSlidingMenu.setTouchModeAbove(touchModeAbove);
        }
    }

    /**
     * Showing restores the mode set in initMenu; hiding sets LEFT.
     */
    public void isShowRightMenu(boolean isShow){
        if(mSlidingMenu != null){
            if(isShow){
                mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
            }
            else{
                mSlidingMenu.setMode(SlidingMenu.LEFT);
            }

        }
    }

    /**
     * Views registered here keep their own touch gestures instead of having them taken as drawer
     * swipes.
     */
    public void addSlideMenuIgnoredScrollView(ScrollView sv, View v){
        if(mSlidingMenu != null){
            mSlidingMenu.addIgnoredViewInScrollView(sv, v);
        }
    }

    public void addSlideMenuIgnoredView(View v){
        if(mSlidingMenu != null){
            mSlidingMenu.addIgnoredView(v);
        }
    }

    public void removeIgnoredView(View v){
        if(mSlidingMenu != null){
            mSlidingMenu.removeIgnoredView(v);
        }
    }

    public void clearIgnoredViews(){
        if(mSlidingMenu != null){
            mSlidingMenu.clearIgnoredViews();
        }
    }

    public void showSecondaryMenu(){
        if(mSlidingMenu != null){
            mSlidingMenu.showSecondaryMenu();
        }
    }

    /**
     * Returns 0 before initRightMenu has created the adapter, otherwise the size of the list shown
     * at the moment, including any synthetic all or back entry.
     */
    public int getRightMenuCount(){
        return (mListViewRightAdapter == null) ? 0 : mListViewRightAdapter.getCount();
    }

    @Override
    public void hearShake() {
        // Only when shake-to-switch is enabled, each shake flips the global dark-mode flag; the
        // current fragment redraws only if it is a ThemeFragment.
        if(HKC.isShakeToSwitch()) {
            boolean isDarkMode = HKC.isDarkMode() ? false : true;
            HKC.setDarkMode(isDarkMode);

            if(ThemeFragment.class.isAssignableFrom(mCurrentFragment.getClass())) {
                ((ThemeFragment) mCurrentFragment).switchTheme();
            }
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused and resumed with the activity, so it does not keep running in the
        // background.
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
        // Both are null-checked because a relaunch from onCreate leaves them uncreated.
        if (adView != null) {
            adView.destroy();
        }

        if(mShakeDetector != null) {
            mShakeDetector.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish runs after the default Back handling, so Back always leaves this screen, since no
        // fragment transactions are on the back stack.
        super.onBackPressed();
        finish();
    }

    /**
     * A false argument lifts the banner 50 dp from the bottom, presumably to clear a bottom bar;
     * true restores a zero margin. The cast requires the banner container to sit inside a
     * RelativeLayout.
     */
    public void moveAd(boolean isDefault){
        if(bannerContainer != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bannerContainer.getLayoutParams();
            if (!isDefault) {
                lp.setMargins(0, 0, 0, HKC.dp2px(50));
                bannerContainer.setLayoutParams(lp);
            } else {
                lp.setMargins(0, 0, 0, 0);
                bannerContainer.setLayoutParams(lp);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a settings screen that returns RESULT_OK causes the current ThemeFragment to
        // reapply the theme.
        if(requestCode == REQUEST_SETTING && resultCode == RESULT_OK){
            if(ThemeFragment.class.isAssignableFrom(mCurrentFragment.getClass())) {
                ((ThemeFragment) mCurrentFragment).switchTheme();
            }
        }
    }
}
