/*
 * Shows one welcome offer. A bundled HTML page loads into a video-capable WebView, and when it
 * finishes, requestWelcomeOffer fetches the offer by card id and passes the returned data into the
 * page through a JavaScript call. The item wo comes from the intent or from saved state. The
 * action bar, bookmark and reply buttons, share text and JavaScript bridge all use it. The same
 * fetch fills realForumId and forumCount, which decide whether the reply button opens
 * ReplyActivity or TopicActivity. Any link the page tries to follow opens in a new
 * WebViewActivity, and the ad banner is made visible once an ad loads.
 */
package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.UserRequest;
import com.valredex.hongkongcard.api.request.WelcomeOfferRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.Privilege;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.WelcomeOffer;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.view.IconTextView;
import com.valredex.hongkongcard.view.VideoEnabledWebView.VideoEnabledWebChromeClient;
import com.valredex.hongkongcard.view.VideoEnabledWebView.VideoEnabledWebView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.HashMap;

public class WelcomeOfferActivity extends Activity {

    private ActionBar mActionBar;
    private TextView mActionBarTitle;
    private IconTextView mActionBarLeftIcon;
    private IconTextView mActionBarRightIcon;
    private IconTextView mActionBarRightIcon2;

    private LinearLayout mNavBar;

    private VideoEnabledWebView mWebView;
    private LinearLayout mWebViewContainer;
    private VideoEnabledWebChromeClient webChromeClient;

    /**
     * Read from the "item" extra. initActionBar reads its title at once, and the fetch response
     * later overwrites its title and bookmark flag.
     */
    private WelcomeOffer wo;
    /**
     * Limits the JavaScript injection to once per activity instance, even if the bundled page
     * finishes loading again and triggers another fetch.
     */
    private boolean isInit = false;

    private IconTextView bookmarkBtn;
    private IconTextView replyBtn;
    private PublisherAdView adView;

    /**
     * realForumId and forumCount both start as the string "0". While both are still "0", the reply
     * button opens ReplyActivity. Otherwise it opens TopicActivity for realForumId.
     */
    private String realForumId;
    private String forumCount;
    private GA ga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_offer);

        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle.containsKey("item")) {
            wo = bundle.getParcelable("item");
        }

        ga = new GA((HKC)getApplicationContext());

        // initActionBar sets the title from wo, so it must run after wo is read from the bundle.
        initActionBar();

        realForumId = "0";
        forumCount = "0";
        isInit = false;

        mNavBar = (LinearLayout) findViewById(R.id.nav_bar);

        bookmarkBtn = (IconTextView) findViewById(R.id.bookmark_btn);
        replyBtn = (IconTextView) findViewById(R.id.reply_btn);

        bookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarkBtnOnClick();
            }
        });

        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user only gets a toast. No screen opens.
                if (!HKC.isLoggedIn()) {
                    HKC.toast(getString(R.string.require_login), Toast.LENGTH_SHORT);
                } else {
                    // Example: a response with forum_id "0" and forum_count "0" starts a reply on
                    // the offer itself, passing wo and the WELCOME_OFFER type. A forum_id of "123"
                    // opens TopicActivity with a Topic that carries only that forum id.
                    if (realForumId.equals("0") && forumCount.equals("0")) {
                        Intent intent = new Intent(WelcomeOfferActivity.this, ReplyActivity.class);
                        intent.putExtra("topic", wo);
                        intent.putExtra("type", HKCType.WELCOME_OFFER.getType());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(WelcomeOfferActivity.this, TopicActivity.class);
                        Topic topic = new Topic();
                        topic.setForumId(realForumId);
                        intent.putExtra("topic", topic);
                        startActivity(intent);
                    }

                }
            }
        });

        mWebViewContainer = (LinearLayout) findViewById(R.id.webview_container);
        mWebView = (VideoEnabledWebView) findViewById(R.id.web_content);

        // Exposes WebAppInterface to page scripts as the global object Android. Scripts can call
        // only its @JavascriptInterface methods.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // WebView content debugging is turned on only for debuggable builds on API 19 and above,
        // where this static method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        WebSettings websettings = mWebView.getSettings();
        websettings.setSupportZoom(false);
        websettings.setJavaScriptEnabled(true);
        websettings.setAppCacheEnabled(true);
        websettings.setAppCachePath(getCacheDir().getPath());
        websettings.setUseWideViewPort(true);
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);
        websettings.setLoadWithOverviewMode(true);
        websettings.setDisplayZoomControls(false);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page attempts, whatever its scheme, is sent to a new
                // WebViewActivity. Returning true keeps this WebView on the bundled page.
                Intent intent = new Intent(WelcomeOfferActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the bundled page triggers the fetch. Because the check uses a prefix, the
                // same address with a query or fragment also matches.
                if (url.startsWith("file:///android_asset/wo.html")) {
                    requestWelcomeOffer(wo.getCardId());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (!isFinishing()) {
                }
            }
        });

        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // The client receives the normal container, a separate video layout, a loading view and
        // the WebView, so it can move page video between layouts when fullscreen is toggled.
        webChromeClient = new VideoEnabledWebChromeClient(mWebViewContainer, videoLayout, loadingView, mWebView);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            @SuppressWarnings("deprecation")
            public void toggledFullscreen(boolean fullscreen) {
                // Entering fullscreen sets the fullscreen and keep-screen-on window flags, dims
                // the system bars on API 14 and above, and hides both the action bar and the
                // bottom nav bar. Leaving fullscreen clears the same two flags with &= ~ and shows
                // everything again.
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

        // Loading this asset starts the chain: onPageFinished calls requestWelcomeOffer, which
        // injects the offer through onSuccessResponse.
        mWebView.loadUrl("file:///android_asset/wo.html");

        final View bannerContainer = findViewById(R.id.banner_container);
        final ImageView bannerCloseBtn = (ImageView) findViewById (R.id.banner_close_btn);
        adView = (PublisherAdView) findViewById(R.id.adView);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        // The banner container keeps its layout-defined visibility until an ad loads. The close
        // button only hides it on this screen.
        adView.setAdListener(new AdListener() {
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
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("item", wo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!webChromeClient.onBackPressed()) {
            // Web history is used only if the chrome client did not handle Back, for example to
            // leave fullscreen video.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                // Standard back button implementation (for example this could close the app)
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
        // The ad and the WebView are paused together and resumed together, so page media and the
        // ad stop while the activity is in the background.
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
    public void onDestroy() {
        // Cleanup runs before super.onDestroy(). The container is emptied before the WebView is
        // destroyed.
        adView.destroy();
        mWebViewContainer.removeAllViews();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the custom action bar. The title comes from wo, the left icon finishes the activity,
     * and the first right icon shares the offer. The second right icon gets a label but stays
     * INVISIBLE and has no listener.
     */
    public void initActionBar() {
        mActionBar = getActionBar();

        View mCustomView = LayoutInflater.from(this).inflate(R.layout.view_action_bar_main, null);
        mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
        mActionBarLeftIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_left_icon);
        mActionBarRightIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon);
        mActionBarRightIcon2 = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon_2);

        mActionBarTitle.setText(wo.getTitle());
        mActionBarLeftIcon.setText("\ue60c");
        mActionBarRightIcon.changeTypeface(2);
        mActionBarRightIcon.setText("\ue767");
        mActionBarRightIcon2.setText("f");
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
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The share text has three lines: a link built from the card id with a trailing
                // /1, the title, and a fixed signature. For example, card id 42 ends the link with
                // welcomeoffer/42/1.
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "http://m.cardportal.example/share/welcomeoffer/" + wo.getCardId() + "/1\n" + wo.getTitle() + "\n- HongKongCard");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            }
        });

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Toggles the bookmark on the server. While a request is in flight the button is disabled and
     * greyed (0xFF999999), and the isEnabled check ignores repeated taps until a callback restores
     * it to white (0xFFFFFFFF). wo.isHasCollect() decides between bookmark and unbookmark, and it
     * changes only on success, so a failed request leaves the state and the icon as they were.
     */
    public void bookmarkBtnOnClick() {
        if (!HKC.isLoggedIn()) {
            HKC.toast(getString(R.string.require_login), Toast.LENGTH_SHORT);
        } else {
            if (bookmarkBtn.isEnabled()) {
                bookmarkBtn.setEnabled(false);
                bookmarkBtn.setTextColor(0xFF999999);

                UserRequest request = new UserRequest(this);
                if (!wo.isHasCollect()) {
                    request.bookmark(wo.getCardId(), "welcomeoffer", new MyCallback() {
                        @Override
                        public void onSuccess(Object resp) {
                            bookmarkBtn.setEnabled(true);
                            bookmarkBtn.setTextColor(0xFFFFFFFF);
                            wo.setHasCollect(true);
                            updateTopicUIData();
                            HKC.toast(getString(R.string.collect_success), Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            bookmarkBtn.setEnabled(true);
                            bookmarkBtn.setTextColor(0xFFFFFFFF);
                            HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                        }
                    });
                } else {
                    request.unbookmark(wo.getCardId(), "welcomeoffer", new MyCallback() {
                        @Override
                        public void onSuccess(Object resp) {
                            bookmarkBtn.setEnabled(true);
                            bookmarkBtn.setTextColor(0xFFFFFFFF);
                            wo.setHasCollect(false);
                            updateTopicUIData();
                            HKC.toast(getString(R.string.uncollect_success), Toast.LENGTH_SHORT);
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
        }
    }

    public void updateTopicUIData() {
        // Posts the icon change to the UI thread so the change applies correctly whichever thread
        // the request callbacks run on.
        WelcomeOfferActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wo.isHasCollect()) {
                    bookmarkBtn.setText("\ue602");
                } else {
                    bookmarkBtn.setText("\ue604");
                }
            }
        });
    }

    /**
     * Fetches the offer for cardId and reads the response as a map with the keys wo, forum_id,
     * forum_count, has_collect and title. The wo value is placed verbatim into a javascript: URL
     * as the argument of onSuccessResponse, so it must be a valid JavaScript expression such as a
     * JSON object.
     */
    public void requestWelcomeOffer(String cardId) {
        WelcomeOfferRequest request = new WelcomeOfferRequest(this);
        request.offer(cardId, new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                final HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                final String woItem = (String) respObj.get("wo");
                realForumId = (String) respObj.get("forum_id");
                forumCount = (String) respObj.get("forum_count");
                wo.setHasCollect((Boolean) respObj.get("has_collect"));
                wo.setTitle((String) respObj.get("title"));
                mActionBarTitle.setText(wo.getTitle());

                // The bookmark icon is set from the has_collect value just stored on wo.
                updateTopicUIData();

                // The nav bar with the bookmark and reply buttons becomes visible only after a
                // successful fetch.
                mNavBar.setVisibility(View.VISIBLE);

                // Injects on the UI thread. The isInit flag and the null check skip the injection
                // once it has already run or after onDestroy has cleared the WebView.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isInit && mWebView != null) {
                            isInit = true;
                            mWebView.loadUrl("javascript:onSuccessResponse(" + woItem + ");");
                        }
                    }
                });

                ga.send("申請信用卡 - " + wo.getTitle());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Bridge object that page scripts reach as Android. WebView calls its annotated methods on a
     * background thread, not the UI thread.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void openPrivilege(String privilegeId, String title) {
            Privilege privilege = new Privilege();
            privilege.setNewsId(privilegeId);
            privilege.setTitle(title);
            privilege.setForumId(privilegeId);

            Intent intent = new Intent(mContext, PrivilegeActivity.class);
            intent.putExtra("item", privilege);
            startActivity(intent);
        }

        @JavascriptInterface
        public void clickGA() {
            ga.click("申請信用卡", wo.getBankName(), wo.getCardName());
        }
    }
}
