/*
 * Shows one forum topic as a local HTML page in a WebView and links that page to native code.
 * onCreate reads the topic from saved state or the launch intent, builds the action bar, the
 * right-hand page menu and the toolbar, then calls loadPage with a page chosen from the extras or
 * the stored last-read position. The page calls back through WebAppInterface to fetch posts
 * (requestPost, answered by resp), push topic metadata, open reply, profile, report and image
 * screens, and record the reading position. Closing runs through exit, which asks the page for its
 * position so updateLastRead can save it and return the topic to the caller.
 */
package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.adapter.TopicPageAdapter;
import com.valredex.hongkongcard.api.API;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ForumRequest;
import com.valredex.hongkongcard.api.request.UserRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.TopicHistory;
import com.valredex.hongkongcard.model.User;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.view.IconTextView;
import com.valredex.hongkongcard.view.VideoEnabledWebView.VideoEnabledWebChromeClient;
import com.valredex.hongkongcard.view.VideoEnabledWebView.VideoEnabledWebView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;
import com.squareup.seismic.ShakeDetector;

import io.realm.Realm;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for device shakes through ShakeDetector, which is started in onCreate and stopped
 * in onDestroy.
 */
public class TopicActivity extends Activity implements ShakeDetector.Listener {
    /**
     * Shared model for the open topic. Bridge callbacks and request callbacks change it,
     * onSaveInstanceState stores it, and forceExit and updateLastRead hand it back to the caller.
     */
    private Topic topic;
    private ActionBar mActionBar;
    private TextView mActionBarTitle;
    private IconTextView mActionBarLeftIcon;
    private IconTextView mActionBarRightIcon;

    private IconTextView mActionBarRightIcon2;

    private SlidingMenu mSlidingMenu;

    /**
     * Page menu adapter. loadPage, updatePageList, updateLastRead and onActivityResult keep its
     * total and selected page in step with the WebView.
     */
    private TopicPageAdapter mListViewRightAdapter;
    private ListView mListViewRightMenu;
    /**
     * onDestroy sets this to null, and resp checks for that before running script, so a response
     * that arrives later is dropped.
     */
    private VideoEnabledWebView mWebView;
    private VideoEnabledWebChromeClient webChromeClient;
    private GA ga;
    private IconTextView bookmarkBtn, photoBtn, replyBtn;
    private LinearLayout dislikeBtn, likeBtn;
    private IconTextView likeIcon, dislikeIcon;
    private TextView likeCountTextView, dislikeCountTextView;
    private ShakeDetector mShakeDetector;
    /**
     * Shared progress dialog. onCreate builds it and showImageZoom shows it; photoBtnOnClick
     * builds its own.
     */
    MaterialDialog loadingDialog;
    private boolean isCurrentDarkMode;
    private RelativeLayout mWebViewContainer;
    private LinearLayout mNavBar;
    private PublisherAdView adView;
    /**
     * Request code used by the reply button, quoteReply and editReply, so every return from the
     * reply screen goes through onActivityResult.
     */
    public static final int REPLY_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the launch extras. onSaveInstanceState saves only the
        // topic, so after recreation selected_page is absent and the screen falls back to the
        // last-read position.
        Bundle startBundle = savedInstanceState;
        if (savedInstanceState == null) {
            startBundle = getIntent().getExtras();
        }
        if (startBundle.containsKey("topic")) {
            topic = startBundle.getParcelable("topic");
        }

        // -1 means no explicit page was requested.
        int selectedPage = -1;
        if (startBundle.containsKey("selected_page")) {
            selectedPage = startBundle.getInt("selected_page", -1);
        }

        ga = new GA((HKC) getApplicationContext());

        setContentView(R.layout.activity_topic);

        // ShakeDetector initialization
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // This activity is the listener, so shakes arrive at hearShake.
        mShakeDetector = new ShakeDetector(this);
        mShakeDetector.start(sensorManager);

        // Both methods read topic, so they must run after it is restored above. loadPage further
        // down also depends on the adapter and sliding menu that initMenu creates.
        initActionBar();
        initMenu();
        mNavBar = (LinearLayout) findViewById(R.id.nav_bar);

        bookmarkBtn = (IconTextView) findViewById(R.id.topic_list_bookmark_btn);
        likeBtn = (LinearLayout) findViewById(R.id.topic_list_like_btn);
        likeIcon = (IconTextView) findViewById(R.id.topic_list_like_icon);
        likeCountTextView = (TextView) findViewById(R.id.topic_list_like_count);
        dislikeBtn = (LinearLayout) findViewById(R.id.topic_list_dislike_btn);
        dislikeIcon = (IconTextView) findViewById(R.id.topic_list_dislike_icon);
        dislikeCountTextView = (TextView) findViewById(R.id.topic_list_dislike_count);
        replyBtn = (IconTextView) findViewById(R.id.topic_list_reply_btn);
        photoBtn = (IconTextView) findViewById(R.id.topic_list_photo_btn);
        // Fills the bookmark icon and the like and dislike counts from the topic before any
        // network data arrives.
        updateTopicUIData();

        bookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarkBtnOnClick();
            }
        });
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeBtnOnClick();
            }
        });
        dislikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dislikeBtnOnClick();
            }
        });
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoBtnOnClick();
            }
        });
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replying requires login; a guest gets a toast and no screen opens.
                if(!HKC.isLoggedIn()){
                    HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
                    return;
                }

                Intent i = new Intent(TopicActivity.this, ReplyActivity.class);
                i.putExtra("topic", topic);
                i.putExtra("type", HKCType.FORUM.getType());
                // Started for a result so onActivityResult can reload the last page after a reply.
                startActivityForResult(i, REPLY_REQUEST);
            }
        });

        // webview
        mWebViewContainer = (RelativeLayout) findViewById(R.id.webview_container);
        mWebView = (VideoEnabledWebView) findViewById(R.id.webview);
        // Remote debugging of the WebView's content is switched on only for debuggable builds on
        // API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Registers WebAppInterface under the JavaScript name android. The script strings in this
        // class call android.lastRead and android.exit through it.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "android");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // A wide viewport with overview mode lays the asset page out at its own width and zooms it
        // out to fit the screen, and zoom is disabled.
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        // Any navigation the page starts opens in WebViewActivity instead. Returning true keeps
        // this WebView on the topic page.
        mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent i = new Intent(TopicActivity.this, WebViewActivity.class);
                    i.putExtra("url", url);
                    startActivity(i);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    if (!TopicActivity.this.isFinishing()) {
                    }
                }
            }
        );

        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        webChromeClient = new VideoEnabledWebChromeClient(mWebViewContainer, videoLayout, loadingView, mWebView);
        // When a video goes fullscreen, the window goes fullscreen, keeps the screen on and dims
        // the system bars, and the action bar and bottom nav bar are hidden. Leaving fullscreen
        // clears the same flags and restores both bars.
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }

                    getActionBar().hide();
                    mNavBar.setVisibility(View.GONE);
                } else {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }

                    getActionBar().show();
                    mNavBar.setVisibility(View.VISIBLE);
                }
            }
        });
        mWebView.setWebChromeClient(webChromeClient);

        // switchTheme applies whatever HKC.isDarkMode() currently returns to the container, the
        // WebView background and the page script.
        isCurrentDarkMode = HKC.isDarkMode();
        switchTheme();

        // Pages are chosen in this order: an explicit selected_page, then the stored last-read
        // page with its post id, then page 1. For example, with no selected_page and a last read
        // of page 4, post 120, this calls loadPage(4, 120, false).
        if (selectedPage != -1) {
            loadPage(selectedPage, -1, false);
        } else {
            if (topic.getLastReadPage() != -1) {
                loadPage(topic.getLastReadPage(), topic.getLastReadPostId(), false);
            } else {
                loadPage(1, -1, false);
            }
        }

        // Non-cancelable progress dialog with a spinner and no fixed progress, used by
        // showImageZoom while the gallery loads.
        loadingDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("載入中...")
                .cancelable(false)
                .build();

        final View bannerContainer = findViewById(R.id.banner_container);
        ImageView bannerCloseBtn = (ImageView) findViewById(R.id.banner_close_btn);

        adView = (PublisherAdView) findViewById(R.id.adView);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        // The banner container stays hidden until an ad has loaded. The close button only hides it
        // for this screen.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerContainer.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
        bannerCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bannerContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the topic is saved, not the current page; see the restore logic in onCreate.
        outState.putParcelable("topic", topic);
        super.onSaveInstanceState(outState);
    }

    /**
     * Expects topic to be set, since the title comes from it.
     */
    public void initActionBar() {
        mActionBar = getActionBar();

        View mCustomView = LayoutInflater.from(this).inflate(R.layout.view_action_bar_main, null);

        mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
        mActionBarLeftIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_left_icon);
        mActionBarRightIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon);
        mActionBarRightIcon2 = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon_2);
        mActionBarTitle.setText(topic.getTitle());
        mActionBarLeftIcon.setText("\ue60c");
        mActionBarRightIcon.changeTypeface(2);
        mActionBarRightIcon.setText("\ue767");
        mActionBarRightIcon2.setText("f");
        // The second right icon is set up but kept invisible, so it still takes its layout space.
        mActionBarRightIcon2.setVisibility(View.INVISIBLE);

        mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exit();
            }
        });
        // Shares plain text through the system chooser: a topic link built from the forum id, then
        // the title, then a signature line.
        mActionBarRightIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // create the send intent
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://m.cardforum.example/share/forum/" +
                                topic.getForumId() + "/1" + "\n" +
                                topic.getTitle() + "\n" +
                                "- CardForum");

                shareIntent.setType("text/plain");

                // create intent to show chooser
                Intent chooser = Intent.createChooser(shareIntent, "傳送到");

                // invoke the intent
                startActivity(chooser);
            }
        });

        // Replaces the default home icon and title with the custom view.
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Builds a right-side sliding menu that lists the topic's pages. It needs topic for the
     * initial page count.
     */
    public void initMenu() {
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.RIGHT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadowright);
        mSlidingMenu.setBehindWidthRes(R.dimen.topic_menu_width);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        mSlidingMenu.setMenu(R.layout.menu_topic_page_list);

        mListViewRightMenu = (ListView) findViewById(R.id.menu_topic_page_list);
        mListViewRightMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListViewRightAdapter = new TopicPageAdapter();
        mListViewRightAdapter.setTotalPage(topic.getTotalPage());
        mListViewRightMenu.setAdapter(mListViewRightAdapter);
        mListViewRightMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // List positions start at zero and pages at one, so position 0 loads page 1.
                loadPage(position + 1, -1, false);
            }
        });

        // Opening the menu asks the page for its current position. android.lastRead with false
        // saves it and highlights that page without closing the screen.
        mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                mWebView.loadUrl("javascript:android.lastRead(APP.lastReadPage(), false);");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new reply carries total_page, the page count after it. A value of -1 leaves the page
        // count unchanged.
        if (requestCode == REPLY_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("total_page")) {
                int totalPage = data.getIntExtra("total_page", -1);
                if (totalPage != -1) {
                    topic.setTotalPage(totalPage);
                    mListViewRightAdapter.setTotalPage(totalPage);
                    mListViewRightAdapter.notifyDataSetChanged();
                }
            }

            // Runs even when no total_page came back. It loads the current last page scrolled to
            // the bottom, so the new reply is in view.
            loadPage(topic.getTotalPage(), -1, true);
        }
    }

    /**
     * Each call selects the page in the menu, closes the menu, then rebuilds the asset URL and
     * reloads the whole page. For page 3 with no post id and no scroll, the query carries theme,
     * thread_id, page=3, total_page and is_logging_in. A postId other than -1 adds post_id, and
     * isGoToBottom adds is_go_to_bottom=1.
     */
    public void loadPage(int page, int postId, boolean isGoToBottom) {
        mListViewRightAdapter.setSelectedPage(page);
        mListViewRightAdapter.notifyDataSetChanged();
        mSlidingMenu.showContent();
        // Theme and login state are read at each load, so a change takes effect on the next page
        // load.
        String url = "file:///android_asset/hkc.html?theme=" + (HKC.isDarkMode() ? "dark" : "light") +
                "&thread_id=" + topic.getForumId() +
                "&page=" + page +
                "&total_page=" + topic.getTotalPage() +
                "&is_logging_in=" + (HKC.isLoggedIn() ? "1" : "0");

        if (postId != -1) {
            url += "&post_id=" + postId;
        }

        if (isGoToBottom) {
            url += "&is_go_to_bottom=1";
        }

        mWebView.loadUrl(url);
    }

    /**
     * Called from requestPost's callback. The adapter update is posted to the UI thread because
     * the caller may not be on it.
     */
    public void updatePageList(final int currentPage, final int totalPage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListViewRightAdapter.setSelectedPage(currentPage);
                mListViewRightAdapter.setTotalPage(totalPage);
                mListViewRightAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reached from the page's requestPage bridge call. Fetches the given page's posts and copies
     * the collect state, title and both rating counts into topic. It then hands the raw response
     * string back to the page under callbackUrl and syncs the page menu with current_page and
     * total_page.
     */
    public void requestPost(String page, final String callbackUrl) {
        ForumRequest request = new ForumRequest(this);
        request.post(topic.getForumId(), page, new MyCallback() {

            @Override
            public void onSuccess(Object resp) {
                // Expects a HashMap holding respStr, has_collect, title, rating_support,
                // rating_oppose, current_page and total_page with the types cast here.
                HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                String jsonResp = (String) respObj.get("respStr");

                topic.setHasCollect((Boolean) respObj.get("has_collect"));
                topic.setTitle((String) respObj.get("title"));
                topic.setRatingSupport((Integer) respObj.get("rating_support"));
                topic.setRatingOppose((Integer) respObj.get("rating_oppose"));
                updateTopicUIData();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActionBarTitle.setText(topic.getTitle());
                        // The nav bar is shown once post data has arrived.
                        mNavBar.setVisibility(View.VISIBLE);
                    }
                });
                resp(callbackUrl, jsonResp);
                updatePageList((Integer) respObj.get("current_page"), (Integer) respObj.get("total_page"));

                ga.send("討論 - " + topic.getTitle());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * Calls Requester.onSuccessResponse in the page with the callback key and the parsed response.
     * toJsString embeds both values as JavaScript string literals, so the page parses the response
     * with JSON.parse rather than running it as code.
     */
    private void resp(final String callbackUrl, final String resp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    String script = "Requester.onSuccessResponse(" + toJsString(callbackUrl) +
                            ", JSON.parse(" + toJsString(resp) + "));";
                    // evaluateJavascript exists from API 19; older versions run the same script
                    // through a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mWebView.evaluateJavascript(script, null);
                    } else {
                        mWebView.loadUrl("javascript:" + script);
                    }
                }
            }
        });
    }

    private static String toJsString(String value) {
        if (value == null) {
            return "null";
        }
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @Override
    protected void onPause() {
        // Pauses the ad and the WebView along with the activity; onResume resumes them in the same
        // order.
        adView.pause();
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        adView.resume();
        mWebView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();

        // Receives this activity, the same context every request object in this class is built
        // with.
        API.cancelAll(this);

        // The WebView is detached from its container before it is destroyed. The field is then set
        // to null so resp skips any later script.
        if (mWebViewContainer != null) {
            mWebViewContainer.removeAllViews();
        }
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }

        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through exit so the reading position is saved first.
        exit();
    }

    /**
     * Ends the screen without saving the reading position and returns the current topic with
     * RESULT_OK. It is posted to the UI thread because bridge methods call it.
     */
    public void forceExit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("topic", topic);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    public void exit() {
        // Asks the page for its position; the page answers through android.lastRead with isExit
        // true, which saves the position and finishes the screen. If the script throws, for
        // example because APP is not defined yet, android.exit closes the screen without saving.
        mWebView.loadUrl("javascript:try{ android.lastRead(APP.lastReadPage(), true);} catch(e){ android.exit(); }");
    }

    @Override
    public void hearShake() {
        // Acts only when shake-to-switch is enabled in HKC.
        if (HKC.isShakeToSwitch()) {
            switchTheme();
        }
    }

    /**
     * Applies the theme that HKC.isDarkMode() reports: a near-black 0xFF111111 or a white
     * background on the container and the WebView, plus APP.setTheme in the page. It does not
     * change the setting itself.
     */
    public void switchTheme() {
        if (HKC.isDarkMode()) {
            mWebViewContainer.setBackgroundColor(0xFF111111);
            mWebView.setBackgroundColor(0xFF111111);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:APP.setTheme('dark');");
                }
            });
        } else {
            mWebViewContainer.setBackgroundColor(0xFFFFFFFF);
            mWebView.setBackgroundColor(0xFFFFFFFF);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:APP.setTheme('light');");
                }
            });
        }
    }

    /**
     * Toggles the bookmark: the current has-collect flag decides between bookmark and unbookmark,
     * and login is required. The button's disabled state also blocks repeat taps while a request
     * is pending; it is greyed to 0xFF999999 until either callback re-enables it and restores
     * white.
     */
    public void bookmarkBtnOnClick() {
        if(!HKC.isLoggedIn()){
            HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
            return;
        }

        if (!bookmarkBtn.isEnabled()) {
            return;
        }

        bookmarkBtn.setEnabled(false);
        bookmarkBtn.setTextColor(0xFF999999);

        ForumRequest request = new ForumRequest(this);

        if (!topic.isHasCollect()) {
            request.bookmark(topic.getForumId(), new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    bookmarkBtn.setEnabled(true);
                    bookmarkBtn.setTextColor(0xFFFFFFFF);

                    // topic changes only on success; on error the icon keeps its old state and the
                    // server message is shown as a toast.
                    topic.setHasCollect(true);
                    updateTopicUIData();
                    HKC.toast("您已成功收藏。", Toast.LENGTH_SHORT);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    bookmarkBtn.setEnabled(true);
                    bookmarkBtn.setTextColor(0xFFFFFFFF);

                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        } else {
            request.unbookmark(topic.getForumId(), new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    bookmarkBtn.setEnabled(true);
                    bookmarkBtn.setTextColor(0xFFFFFFFF);

                    topic.setHasCollect(false);
                    updateTopicUIData();
                    HKC.toast("您已取消收藏。", Toast.LENGTH_SHORT);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    bookmarkBtn.setEnabled(true);
                    bookmarkBtn.setTextColor(0xFFFFFFFF);

                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Fetches the topic's image URLs and opens them in ImageGridActivity, or shows a toast when
     * the list is empty. Login is not required here.
     */
    public void photoBtnOnClick() {
        if (!photoBtn.isEnabled()) {
            return;
        }

        // A local dialog, separate from the loadingDialog field.
        final MaterialDialog loadingDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("載入中...")
                .cancelable(false)
                .build();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });

        // The disabled button blocks repeat taps until the request answers.
        photoBtn.setEnabled(false);
        photoBtn.setTextColor(0xFF999999);

        ForumRequest request = new ForumRequest(this);
        request.gallery(topic.getForumId(), new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });

                photoBtn.setEnabled(true);
                photoBtn.setTextColor(0xFFFFFFFF);

                // Expects a String array from the gallery callback.
                String[] urls = (String[]) resp;
                if (urls.length == 0) {
                    HKC.toast("沒有找到圖片", Toast.LENGTH_SHORT);
                } else {
                    Intent i = new Intent(TopicActivity.this, ImageGridActivity.class);
                    i.putExtra("image_urls", urls);
                    startActivity(i);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });

                photoBtn.setEnabled(true);
                photoBtn.setTextColor(0xFFFFFFFF);

                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Sends a like and, on success, adds one to the local support count instead of refetching, so
     * 12 becomes 13 on screen. Like bookmarkBtnOnClick, it checks login and the button's enabled
     * state first.
     */
    public void likeBtnOnClick() {
        if(!HKC.isLoggedIn()){
            HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
            return;
        }

        if (!likeBtn.isEnabled()) {
            return;
        }

        likeBtn.setEnabled(false);
        likeIcon.setTextColor(0xFF999999);
        likeCountTextView.setTextColor(0xFF999999);

        ForumRequest request = new ForumRequest(this);
        request.like(topic.getForumId(), new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                likeBtn.setEnabled(true);
                likeCountTextView.setTextColor(0xFFFFFFFF);
                likeIcon.setTextColor(0xFFFFFFFF);

                topic.setRatingSupport(topic.getRatingSupport() + 1);
                updateTopicUIData();
                HKC.toast("您已成功評價。", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                likeBtn.setEnabled(true);
                likeCountTextView.setTextColor(0xFFFFFFFF);
                likeIcon.setTextColor(0xFFFFFFFF);

                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Mirror of likeBtnOnClick for the oppose count.
     */
    public void dislikeBtnOnClick() {
        if(!HKC.isLoggedIn()){
            HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
            return;
        }

        if (!dislikeBtn.isEnabled()) {
            return;
        }

        dislikeBtn.setEnabled(false);
        dislikeIcon.setTextColor(0xFF999999);
        dislikeCountTextView.setTextColor(0xFF999999);

        ForumRequest request = new ForumRequest(this);
        request.dislike(topic.getForumId(), new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                dislikeBtn.setEnabled(true);
                dislikeIcon.setTextColor(0xFFFFFFFF);
                dislikeCountTextView.setTextColor(0xFFFFFFFF);

                topic.setRatingOppose(topic.getRatingOppose() + 1);
                updateTopicUIData();
                HKC.toast("您已成功評價。", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                dislikeBtn.setEnabled(true);
                dislikeIcon.setTextColor(0xFFFFFFFF);
                dislikeCountTextView.setTextColor(0xFFFFFFFF);

                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Posted to the UI thread so network and bridge callbacks can call it. Refreshes the bookmark
     * icon from has-collect and both rating counts from topic.
     */
    public void updateTopicUIData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (topic.isHasCollect()) {
                    bookmarkBtn.setText("\ue602");
                } else {
                    bookmarkBtn.setText("\ue604");
                }

                likeCountTextView.setText(topic.getRatingSupport() + "");
                dislikeCountTextView.setText(topic.getRatingOppose() + "");
            }
        });
    }

    public class WebAppInterface {
        private Context mContext;

        public WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void growl(String msg) {
            HKC.toast(msg, Toast.LENGTH_SHORT);
        }

        @JavascriptInterface
        public void alert(String msg) {
            HKC.toast(msg, Toast.LENGTH_SHORT);
        }

        @JavascriptInterface
        public void requestPage(String page, String callbackUrl) {
            HKC.log(page);
            requestPost(page, callbackUrl);
        }

        @JavascriptInterface
        public void quote(String quote) {
            quoteReply(quote);
        }

        @JavascriptInterface
        public void edit_post(String postId, String quote, String content) {
            HKC.log(postId);
            editReply(postId, quote, content);
        }

        @JavascriptInterface
        public void profile(final String userId, String userJson) {
            showProfile(userJson);
        }

        @JavascriptInterface
        public void reportPost(String postId) {
            report(postId);
        }

        @JavascriptInterface
        public void showImage(final String image) {
            showImageZoom(image);
        }

        @JavascriptInterface
        public void follow(final String userId) {
            followUser(userId);
        }

        @JavascriptInterface
        public void unFollow(final String userId) {
            unFollowUser(userId);
        }

        /**
         * Receives the page's JSON with page and post_id. When both keys are present, optInt falls
         * back to -1 for a value that is not an integer, so {"page":3,"post_id":120} saves page 3,
         * post 120. Missing keys or unparseable JSON save nothing, but with isExit true the screen
         * still closes through forceExit.
         */
        @JavascriptInterface
        public void lastRead(final String jsonStr, final boolean isExit) {
            try {
                JSONObject obj = new JSONObject(jsonStr);

                if (obj.has("page") && obj.has("post_id")) {
                    updateLastRead(obj.optInt("page", -1), obj.optInt("post_id", -1), isExit);
                } else {
                    if (isExit) {
                        forceExit();
                    }
                }
            } catch (Throwable t) {
                if (isExit) {
                    forceExit();
                }
            }
        }

        @JavascriptInterface
        public void exit() {
            forceExit();
        }

        /**
         * Applies whichever of total_page, title, rating_oppose, rating_support and reply_count
         * the page sends. A value of the wrong type makes getInt or getString throw; the remaining
         * keys and the UI refresh are then skipped and the error is swallowed.
         */
        @JavascriptInterface
        public void updateMeta(final String jsonStr) {
            try {
                JSONObject obj = new JSONObject(jsonStr);

                if (obj.has("total_page")) {
                    // Only the topic model changes here; the page menu adapter keeps its own
                    // count.
                    topic.setTotalPage(obj.getInt("total_page"));
                }
                if (obj.has("title")) {
                    topic.setTitle(obj.getString("title"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActionBarTitle.setText(topic.getTitle());
                        }
                    });
                }
                if (obj.has("rating_oppose")) {
                    topic.setRatingOppose(obj.getInt("rating_oppose"));
                }
                if (obj.has("rating_support")) {
                    topic.setRatingSupport(obj.getInt("rating_support"));
                }
                if (obj.has("reply_count")) {
                    topic.setReplyCount(obj.getInt("reply_count"));
                }

                updateTopicUIData();
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Works like photoBtnOnClick but opens ImagePagerActivity on the tapped image, passing the
     * full URL list and the selected URL. It uses the shared loadingDialog field.
     */
    private void showImageZoom(final String image) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });

        ForumRequest request = new ForumRequest(this);
        request.gallery(topic.getForumId(), new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });

                String[] urls = (String[]) resp;
                if (urls.length == 0) {
                    HKC.toast("沒有找到圖片", Toast.LENGTH_SHORT);
                } else {
                    Intent i = new Intent(TopicActivity.this, ImagePagerActivity.class);
                    i.putExtra("image_urls", urls);
                    i.putExtra("selected_image", image);
                    i.putExtra("is_call_from_grid", false);
                    startActivity(i);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.hide();
                    }
                });

                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Follow and unfollow need login, and their results are reported only by toast.
     */
    private void followUser(String userId) {
        if(!HKC.isLoggedIn()){
            HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
            return;
        }

        UserRequest request = new UserRequest(this);
        request.follow(userId, new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                HKC.toast("您已成功追蹤。", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    private void unFollowUser(String userId) {
        if(!HKC.isLoggedIn()){
            HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
            return;
        }

        UserRequest request = new UserRequest(this);
        request.unfollow(userId, new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                HKC.toast("您已取消追蹤。", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Saves the reading position as a TopicHistory row through Realm and copies it onto topic.
     * createOrUpdateObjectFromJson fills fields whose names match the JSON keys, so these keys
     * must stay in step with TopicHistory.
     */
    public void updateLastRead(final int page, final int postId, final boolean isExit) {
        mListViewRightAdapter.setSelectedPage(page);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListViewRightAdapter.notifyDataSetChanged();
            }
        });

        Realm realm = null;
        try {
            JSONObject topicHistory = new JSONObject();
            topicHistory.put("forumId", topic.getForumId());
            topicHistory.put("lastReadTimestamp", Calendar.getInstance().getTimeInMillis());
            topicHistory.put("lastReadPage", page);
            topicHistory.put("lastReadPostId", postId);

            // A Realm instance is opened for each call and closed in finally, even if the
            // transaction throws.
            realm = Realm.getInstance(this);
            realm.beginTransaction();
            realm.createOrUpdateObjectFromJson(TopicHistory.class, topicHistory);
            realm.commitTransaction();

            // Set after the commit, so a failed write leaves topic's last-read fields unchanged;
            // with isExit the screen still finishes.
            topic.setLastReadTimestamp(Calendar.getInstance().getTimeInMillis());
            topic.setLastReadPage(page);
            topic.setLastReadPostId(postId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        // With isExit, returns the updated topic to the caller, just as forceExit does.
        if (isExit) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("topic", topic);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });
        }
    }

    /**
     * Opens the reply screen prefilled with the quoted text. REPLY_REQUEST routes the result to
     * onActivityResult.
     */
    public void quoteReply(String quote) {
        if(!HKC.isLoggedIn()){
            HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
            return;
        }

        Intent i = new Intent(TopicActivity.this, ReplyActivity.class);
        i.putExtra("topic", topic);
        i.putExtra("quote", quote);
        i.putExtra("type", HKCType.FORUM.getType());
        startActivityForResult(i, REPLY_REQUEST);
    }

    /**
     * Same as quoteReply, plus the existing content and post id, for editing a post.
     */
    public void editReply(String postId, String quote, String content) {
        if(!HKC.isLoggedIn()){
            HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
            return;
        }

        Intent i = new Intent(TopicActivity.this, ReplyActivity.class);
        i.putExtra("topic", topic);
        i.putExtra("quote", quote);
        i.putExtra("content", content);
        i.putExtra("postId", postId);
        i.putExtra("type", HKCType.FORUM.getType());
        startActivityForResult(i, REPLY_REQUEST);
    }

    /**
     * Builds a User from the page's JSON and opens ProfileActivity; guests get the require_login
     * string instead. Malformed JSON is logged and nothing opens.
     */
    public void showProfile(String userJson) {
        HKC.log(userJson);
        try {
            if (!HKC.isLoggedIn()) {
                HKC.toast(getString(R.string.require_login), Toast.LENGTH_SHORT);
                return;
            } else {
                JSONObject userObj = new JSONObject(userJson);
                Intent i = new Intent(TopicActivity.this, ProfileActivity.class);
                i.putExtra("user", User.make(userObj));
                startActivity(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens ReportActivity for the post without asking for a result, so returning from it does not
     * reload the page.
     */
    public void report(String postId) {
        if(!HKC.isLoggedIn()){
            HKC.toast("請先登入為會員", Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = new Intent(TopicActivity.this, ReportActivity.class);
        intent.putExtra("topic", topic);
        intent.putExtra("post_id", postId);
        startActivity(intent);
    }
}
