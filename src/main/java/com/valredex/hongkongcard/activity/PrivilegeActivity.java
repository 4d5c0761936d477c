/*
 * Shows one privilege (offer) item by loading a bundled HTML page into a video-capable WebView,
 * then filling it with data fetched from the server. When that page finishes loading,
 * requestPrivilege fetches the item and passes its content to the page's onSuccessResponse
 * JavaScript function. The same response sets the shared privilege, realForumId and forumCount
 * state, which the bookmark and reply buttons read later. Page JavaScript calls back through
 * WebAppInterface, exposed as "Android", to open images, cards, merchants or other privileges and
 * to log clicks. The privilege must be present in the bundle before initActionBar runs, because
 * that method reads its title.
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.PrivilegeRequest;
import com.valredex.hongkongcard.api.request.UserRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.Merchant;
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

public class PrivilegeActivity extends Activity {

    /**
     * Set to null in onDestroy, so code that runs after destruction checks for null before
     * touching it.
     */
    private VideoEnabledWebView mWebView;
    private Privilege privilege;
    private LinearLayout mNavBar;
    private ActionBar mActionBar;
    private IconTextView mActionBarLeftIcon;
    private IconTextView mActionBarRightIcon;
    private IconTextView mActionBarRightIcon2;
    private TextView mActionBarTitle;
    private IconTextView bookmarkBtn;
    private IconTextView replyBtn;
    private IconTextView photoBtn;
    private LinearLayout mWebViewContainer;
    private VideoEnabledWebChromeClient webChromeClient;
    private GA ga;
    /**
     * Both start as "0" and are replaced by the forum_id and forum_count strings from
     * requestPrivilege; the reply button compares them against "0" to choose its target screen.
     */
    private String realForumId;
    private String forumCount;
    /**
     * Becomes true after the first push of data into the page, so later successful responses do
     * not call onSuccessResponse a second time.
     */
    private boolean isInit;
    /**
     * Built once in onCreate and shown by showImageZoom; photoBtnOnClick builds its own separate
     * dialog instead.
     */
    private MaterialDialog loadingDialog;
    private PublisherAdView adView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog);

        // Saved state is read first, so a recreated activity uses the privilege stored by
        // onSaveInstanceState under the same "item" key rather than the original intent.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }

        // The privilege is expected here: initActionBar and the page-load handler both dereference
        // it.
        if (bundle.containsKey("item")) {
            this.privilege = bundle.getParcelable("item");
        }

        this.ga = new GA((HKC)getApplicationContext());
        // Has to come after the privilege is read, because the action bar title is taken from it.
        initActionBar();
        this.realForumId = "0";
        this.forumCount = "0";
        this.isInit = false;
        this.mNavBar = (LinearLayout)findViewById(R.id.nav_bar);
        this.bookmarkBtn = (IconTextView)findViewById(R.id.bookmark_btn);
        this.replyBtn = (IconTextView)findViewById(R.id.reply_btn);
        this.photoBtn = (IconTextView)findViewById(R.id.photo_btn);
        this.bookmarkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PrivilegeActivity.this.bookmarkBtnOnClick();
            }
        });
        this.replyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!HKC.isLoggedIn()) {
                    HKC.toast(getString(R.string.require_login), Toast.LENGTH_SHORT);
                }
                else if ((PrivilegeActivity.this.realForumId.equals("0")) && (forumCount.equals("0"))) {
                    Intent intent = new Intent(PrivilegeActivity.this, ReplyActivity.class);
                    intent.putExtra("topic", privilege);
                    intent.putExtra("type", HKCType.PRIVILEGE.getType());
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(PrivilegeActivity.this, TopicActivity.class);
                    Topic topic = new Topic();
                    topic.setForumId(PrivilegeActivity.this.realForumId);
                    intent.putExtra("topic", topic);
                    startActivity(intent);
                }
            }
        });
        this.photoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PrivilegeActivity.this.photoBtnOnClick();
            }
        });

        mWebViewContainer = (LinearLayout)findViewById(R.id.webview_container);

        this.mWebView = (VideoEnabledWebView)findViewById(R.id.web_content);
        // Remote WebView debugging is switched on only from KitKat onward and only when the app is
        // built as debuggable.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && ((ApplicationInfo.FLAG_DEBUGGABLE & getApplicationInfo().flags) != 0)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Registered before loadUrl, so the page's scripts can reach these methods as
        // window.Android from their first run.
        this.mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        WebSettings webSettings = this.mWebView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getCacheDir().getPath());
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);

        mWebView.setWebViewClient(new WebViewClient() {
            // Every navigation the page starts is opened in WebViewActivity instead; returning
            // true keeps this WebView on the bundled page.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(PrivilegeActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the bundled asset triggers the data request, and only once it has finished,
                // because the JavaScript function called with the result has to exist in the
                // loaded page.
                if (url.startsWith("file:///android_asset/privilege.html")) {
                    requestPrivilege(PrivilegeActivity.this.privilege.getNewsId());
                }
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (!PrivilegeActivity.this.isFinishing()) {
                }
            }
        });

        final ViewGroup videoLayout = (ViewGroup)findViewById(R.id.videoLayout);

        // Create a full-screen loading video indicator
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // The chrome client receives the normal container, the full-screen video layout, a loading
        // view and the WebView, and reports switches in and out of full screen through the
        // callback set below.
        webChromeClient = new VideoEnabledWebChromeClient(mWebViewContainer, videoLayout, loadingView, mWebView);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Hide the action bar and nav bar while a video plays full screen, and restore them afterwards
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // Flags are OR-ed into the existing value so other window flags stay as they
                    // are; the other branch clears just these two with AND-NOT.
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
        this.mWebView.setWebChromeClient(this.webChromeClient);
        // Starting this load is what eventually leads to onPageFinished and then requestPrivilege.
        this.mWebView.loadUrl("file:///android_asset/privilege.html");
        this.loadingDialog = new MaterialDialog.Builder(this).progress(true, 0).content(getString(R.string.loading)).cancelable(false).build();

        final View bannerContainer = findViewById(R.id.banner_container);
        ImageView bannerCloseBtn = (ImageView)findViewById(R.id.banner_close_btn);
        adView = (PublisherAdView)findViewById(R.id.adView);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        // The banner container becomes visible only once an ad has loaded; the close button below
        // hides it again for the rest of this screen's life.
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                bannerContainer.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);

        bannerCloseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bannerContainer.setVisibility(View.GONE);
            }
        });
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        // Stores the current privilege, including a title and bookmark flag that the server
        // response may have updated, so onCreate can restore it.
        outState.putParcelable("item", this.privilege);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!this.webChromeClient.onBackPressed()) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause()
    {
        // The ad and the WebView are paused and resumed together with the activity.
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
        adView.destroy();
        // The WebView is taken out of its container before it is destroyed, and the field is
        // cleared so the injection check in requestPrivilege skips it.
        this.mWebViewContainer.removeAllViews();
        if (this.mWebView != null) {
            this.mWebView.destroy();
            this.mWebView = null;
        }

        super.onDestroy();
    }

    /**
     * Replaces the system action bar content with a custom view: a title, a close icon on the
     * left, a share icon and a hidden second icon on the right.
     */
    public void initActionBar() {
        this.mActionBar = getActionBar();
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.view_action_bar_main, null);

        this.mActionBarTitle = (TextView)mCustomView.findViewById(R.id.action_bar_title);
        this.mActionBarLeftIcon = (IconTextView)mCustomView.findViewById(R.id.action_bar_left_icon);
        this.mActionBarRightIcon = (IconTextView)mCustomView.findViewById(R.id.action_bar_right_icon);
        this.mActionBarRightIcon2 = (IconTextView)mCustomView.findViewById(R.id.action_bar_right_icon_2);
        // The title shown here comes from the incoming item; requestPrivilege later overwrites it
        // with the title the server returns.
        this.mActionBarTitle.setText(this.privilege.getTitle());
        this.mActionBarLeftIcon.setText("\uE60C");
        this.mActionBarRightIcon.changeTypeface(2);
        this.mActionBarRightIcon.setText("\ue767");
        this.mActionBarRightIcon2.setText("f");
        // INVISIBLE rather than GONE, so the icon still takes up its place in the layout.
        this.mActionBarRightIcon2.setVisibility(View.INVISIBLE);

        this.mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PrivilegeActivity.this.finish();
            }
        });

        this.mActionBarRightIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text has three lines: a link built from the news id, the title, and
                // the app name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://m.cardportal.example/share/privilege/" + PrivilegeActivity.this.privilege.getNewsId() + "/1\n" + PrivilegeActivity.this.privilege.getTitle() + "\n- CardPortal");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            }
        });

        this.mActionBar.setDisplayShowHomeEnabled(false);
        this.mActionBar.setDisplayShowTitleEnabled(false);
        this.mActionBar.setCustomView(mCustomView);
        this.mActionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Toggles the bookmark on the server and, only on success, updates the local flag and icon.
     */
    public void bookmarkBtnOnClick() {
        if (!HKC.isLoggedIn()) {
            HKC.toast(getString(R.string.require_login), Toast.LENGTH_SHORT);
            return;
        }

        // The disabled, greyed button works as an in-flight guard: taps while a request is running
        // do nothing until one of the callbacks enables it again.
        if (this.bookmarkBtn.isEnabled()) {
            this.bookmarkBtn.setEnabled(false);
            this.bookmarkBtn.setTextColor(0xFF999999);
            UserRequest userRequest = new UserRequest(this);

            // The choice between bookmark and unbookmark rests on the cached hasCollect flag,
            // which requestPrivilege sets and a successful toggle flips.
            if (!this.privilege.isHasCollect()) {
                userRequest.bookmark(this.privilege.getNewsId(), "privilege", new MyCallback() {
                    public void onSuccess(Object resp) {
                        PrivilegeActivity.this.bookmarkBtn.setEnabled(true);
                        PrivilegeActivity.this.bookmarkBtn.setTextColor(0xFFFFFFFF);
                        PrivilegeActivity.this.privilege.setHasCollect(true);
                        PrivilegeActivity.this.updateTopicUIData();
                        HKC.toast(getString(R.string.collect_success), Toast.LENGTH_SHORT);
                    }

                    public void onError(int errorCode,  String errorMsg) {
                        // On failure the flag and icon are left unchanged; only the button is
                        // re-enabled and the server message is shown.
                        PrivilegeActivity.this.bookmarkBtn.setEnabled(true);
                        PrivilegeActivity.this.bookmarkBtn.setTextColor(0xFFFFFFFF);
                        HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                    }
                });
            }


            else {
                userRequest.unbookmark(this.privilege.getNewsId(), "privilege", new MyCallback() {
                    public void onSuccess(Object resp) {
                        PrivilegeActivity.this.bookmarkBtn.setEnabled(true);
                        PrivilegeActivity.this.bookmarkBtn.setTextColor(0xFFFFFFFF);
                        PrivilegeActivity.this.privilege.setHasCollect(false);
                        PrivilegeActivity.this.updateTopicUIData();
                        HKC.toast(getString(R.string.uncollect_success), Toast.LENGTH_SHORT);
                    }

                    public void onError(int errorCode, String errorMsg) {
                        PrivilegeActivity.this.bookmarkBtn.setEnabled(true);
                        PrivilegeActivity.this.bookmarkBtn.setTextColor(0xFFFFFFFF);
                        HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                    }
                });

            }

        }
    }

    /**
     * Fetches the privilege's image gallery and opens the image grid, or shows a toast when the
     * gallery has no images.
     */
    public void photoBtnOnClick() {
        if (this.photoBtn.isEnabled()) {
            final MaterialDialog loadingDialog = new MaterialDialog.Builder(this).progress(true, 0).content(getString(R.string.loading)).cancelable(false).build();
            runOnUiThread(new Runnable() {
                public void run() {
                    loadingDialog.show();
                }
            });
            // Same in-flight guard as the bookmark button: the button stays disabled until the
            // gallery callback runs.
            this.photoBtn.setEnabled(false);
            this.photoBtn.setTextColor(0xFF999999);
            PrivilegeRequest privilegeRequest = new PrivilegeRequest(this);
            privilegeRequest.gallery(this.privilege.getNewsId(), new MyCallback() {
                public void onSuccess(Object resp) {
                    PrivilegeActivity.this.runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    loadingDialog.dismiss();
                                }
                            }
                    );
                    PrivilegeActivity.this.photoBtn.setEnabled(true);
                    PrivilegeActivity.this.photoBtn.setTextColor(0xFFFFFFFF);
                    // The response is a String array of image URLs; an empty array shows the
                    // image_not_found toast instead of opening the grid.
                    String[] urls = (String[])resp;
                    if (urls.length == 0) {
                        HKC.toast(getString(R.string.image_not_found), Toast.LENGTH_SHORT);
                    } else {
                        Intent intent = new Intent(PrivilegeActivity.this, ImageGridActivity.class);
                        intent.putExtra("image_urls", urls);
                        startActivity(intent);
                    }
                }

                public void onError(int errorCode, String errorMsg) {
                    PrivilegeActivity.this.runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    loadingDialog.dismiss();
                                }
                            }
                    );
                    PrivilegeActivity.this.photoBtn.setEnabled(true);
                    PrivilegeActivity.this.photoBtn.setTextColor(0xFFFFFFFF);
                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Chooses the bookmark glyph from hasCollect; posting to the UI thread lets the network
     * callbacks call it directly.
     */
    public void updateTopicUIData() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (PrivilegeActivity.this.privilege.isHasCollect()) {
                    PrivilegeActivity.this.bookmarkBtn.setText("\uE602");
                }
                else {
                    PrivilegeActivity.this.bookmarkBtn.setText("\uE604");
                }
            }
        });
    }

    /**
     * Fetches the full privilege for the given news id and spreads the result over the page, the
     * action bar, the nav bar, the shared state and analytics.
     */
    public void requestPrivilege(String id) {
        PrivilegeRequest privilegeRequest = new PrivilegeRequest(this);
        privilegeRequest.privilege(id, new MyCallback() {
            public void onSuccess(Object resp) {
                // The response map carries privilege (text for the page), forum_id, forum_count,
                // has_collect (a Boolean) and title.
                HashMap<String, Object> map = (HashMap<String, Object>) resp;
                final String privilegeItem = (String)map.get("privilege");
                PrivilegeActivity.this.realForumId = (String)map.get("forum_id");
                PrivilegeActivity.this.forumCount = (String)map.get("forum_count");
                PrivilegeActivity.this.privilege.setHasCollect((Boolean)map.get("has_collect"));
                PrivilegeActivity.this.privilege.setTitle((String)map.get("title"));
                PrivilegeActivity.this.mActionBarTitle.setText(PrivilegeActivity.this.privilege.getTitle());
                PrivilegeActivity.this.updateTopicUIData();
                // The nav bar is made visible here, once the data has arrived.
                PrivilegeActivity.this.mNavBar.setVisibility(View.VISIBLE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((!PrivilegeActivity.this.isInit) && (PrivilegeActivity.this.mWebView != null)) {
                            PrivilegeActivity.this.isInit = true;
                            // The privilege text is joined into the javascript: URL without
                            // quotes, so the page evaluates it as a JavaScript expression; a value
                            // like {"id":1} becomes onSuccessResponse({"id":1});.
                            PrivilegeActivity.this.mWebView.loadUrl("javascript:onSuccessResponse(" + privilegeItem + ");");
                        }
                    }
                });
                // The analytics screen name is a fixed prefix followed by the server-supplied
                // title.
                PrivilegeActivity.this.ga.send("最新優惠 - " + PrivilegeActivity.this.privilege.getTitle());
            }

            public void onError(int errorCode, String errorMsg) {
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Called from the page when an image is tapped: it fetches the gallery again and opens the
     * pager with all URLs plus the tapped one, using the shared loading dialog.
     */
    private void showImageZoom(String selectedImage) {
        runOnUiThread(new Runnable() {
            public void run() {
                loadingDialog.show();
            }
        });

        PrivilegeRequest privilegeRequest = new PrivilegeRequest(this);
        privilegeRequest.gallery(this.privilege.getNewsId(), new MyCallback() {
            public void onSuccess(Object resp) {
                PrivilegeActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
                String[] urls = (String[])resp;
                // An empty gallery gives a toast rather than an empty pager.
                if (urls.length == 0) {
                    HKC.toast(getString(R.string.image_not_found), Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(PrivilegeActivity.this, ImagePagerActivity.class);
                    intent.putExtra("image_urls", urls);
                    intent.putExtra("selected_image", selectedImage);
                    intent.putExtra("is_call_from_grid", false);
                    startActivity(intent);
                }
            }

            public void onError(int errorCode, String errorMsg) {
                PrivilegeActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Each method runs when page JavaScript calls Android.<method>; most build a model holding
     * only the values passed in and start the matching activity with it under the "item" extra.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            // The stored context is used only as the source for the intents built below.
            mContext = c;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showImage(final String imageUrl) {
            // Called on the WebView's bridge thread; the gallery request and its toast need the UI thread.
            runOnUiThread(new Runnable() { public void run() { showImageZoom(imageUrl); } });
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openWelcomeOffer(String cardId, String cardName, String cardSlug) {
            // The card id is also used as the forum id, and the card name as the title.
            WelcomeOffer wo = new WelcomeOffer();
            wo.setCardId(cardId);
            wo.setCardName(cardName);
            wo.setForumId(cardId);
            wo.setTitle(cardName);
            wo.setSlug(cardSlug);

            Intent intent = new Intent(mContext, WelcomeOfferActivity.class);
            intent.putExtra("item", wo);
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openPrivilege(String privilegeId, String title) {
            Privilege privilege = new Privilege();
            privilege.setNewsId(privilegeId);
            privilege.setTitle(title);
            // The forum id is set to the same value as the news id.
            privilege.setForumId(privilegeId);

            // Starts another instance of this activity; its onCreate reads the new item from the
            // "item" extra.
            Intent intent = new Intent(mContext, PrivilegeActivity.class);
            intent.putExtra("item", privilege);
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openMerchant(String merchantId, String title){
            Merchant m = new Merchant();
            m.setMerchantId(merchantId);
            m.setMerchantName(title);

            Intent intent = new Intent(mContext, MerchantActivity.class);
            intent.putExtra("item", m);
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void clickGA(){
            // Logs a click under a fixed category, with the current privilege's bank name and
            // title as the other two values.
            ga.click("最新優惠", privilege.getBankName(), privilege.getTitle());
        }
    }
}
