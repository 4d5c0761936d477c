/*
 * Shows one blog article inside a WebView. A bundled HTML template loads first; when it finishes,
 * the article is fetched by id and injected through a JavaScript call. The page calls back through
 * the "Android" bridge to zoom an image or to follow or unfollow a user. The bottom nav bar offers
 * bookmark, reply and gallery actions, all working on the Blog received under "item". That Blog is
 * updated as responses arrive and handed back to the caller after a successful reply. A banner ad
 * and a fullscreen video mode are managed alongside the page.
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
import com.valredex.hongkongcard.api.request.BlogRequest;
import com.valredex.hongkongcard.api.request.UserRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Blog;
import com.valredex.hongkongcard.model.HKCType;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.view.IconTextView;
import com.valredex.hongkongcard.view.VideoEnabledWebView.VideoEnabledWebChromeClient;
import com.valredex.hongkongcard.view.VideoEnabledWebView.VideoEnabledWebView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.HashMap;

public class BlogActivity extends Activity {
    private Blog blog;
    /**
     * Together with forumCount, stays "0" until the article response arrives; the pair decides
     * where the reply button leads.
     */
    private String realForumId;
    private String forumCount;
    /**
     * Makes sure the article is pushed into the page at most once per activity instance.
     */
    private boolean isInit = false;
    private GA ga;
    private ActionBar mActionBar;
    private IconTextView mActionBarLeftIcon;
    private IconTextView mActionBarRightIcon;
    private IconTextView mActionBarRightIcon2;
    private TextView mActionBarTitle;
    private LinearLayout mNavBar;
    private IconTextView bookmarkBtn;
    private IconTextView replyBtn;
    private IconTextView photoBtn;
    private LinearLayout mWebViewContainer;
    private VideoEnabledWebView mWebView;
    private VideoEnabledWebChromeClient webChromeClient;
    /**
     * Shared spinner used by showImageZoom; photoBtnOnClick builds its own.
     */
    private MaterialDialog loadingDialog;
    private PublisherAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog);

        // A fresh launch reads the blog from the intent extras; a recreation reads what
        // onSaveInstanceState stored under the same "item" key.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState.containsKey("item")) {
            blog = savedInstanceState.getParcelable("item");
        }
        ga = new GA((HKC) getApplicationContext());

        // Must run after blog is read, since it sets the title from it.
        initActionBar();
        // Reset on every create, including recreation, so the reply target waits for a fresh
        // article response.
        realForumId = "0";
        forumCount = "0";
        isInit = false;

        mNavBar = (LinearLayout) findViewById(R.id.nav_bar);
        bookmarkBtn = (IconTextView) findViewById(R.id.bookmark_btn);
        replyBtn = (IconTextView) findViewById(R.id.reply_btn);
        photoBtn = (IconTextView) findViewById(R.id.photo_btn);

        bookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarkBtnOnClick();
            }
        });
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!HKC.isLoggedIn()) {
                    HKC.toast(getString(R.string.require_login), Toast.LENGTH_SHORT);
                } else {
                    // Both values "0" means the response named no forum thread. The reply is then
                    // written in ReplyActivity under request code 13, whose OK result bumps the
                    // comment count in onActivityResult. Otherwise a TopicActivity opens for a
                    // Topic carrying only the forum id.
                    if (realForumId.equals("0") && forumCount.equals("0")) {
                        Intent intent = new Intent(BlogActivity.this, ReplyActivity.class);
                        intent.putExtra("topic", blog);
                        intent.putExtra("type", HKCType.BLOG.getType());
                        startActivityForResult(intent, 13);
                    } else {
                        Intent intent = new Intent(BlogActivity.this, TopicActivity.class);
                        Topic topic = new Topic();
                        topic.setForumId(realForumId);
                        intent.putExtra("topic", topic);
                        startActivity(intent);
                    }
                }

            }
        });

        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoBtnOnClick();
            }
        });

        mWebViewContainer = (LinearLayout) findViewById(R.id.webview_container);
        mWebView = (VideoEnabledWebView) findViewById(R.id.web_content);

        // Remote WebView debugging is turned on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) WebView.setWebContentsDebuggingEnabled(true);
        }
        // The page reaches WebAppInterface as the global "Android" object.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        WebSettings websettings = mWebView.getSettings();
        websettings.setSupportZoom(false);
        websettings.setJavaScriptEnabled(true);
        websettings.setAppCacheEnabled(true);
        websettings.setAppCachePath(getCacheDir().getPath());
        websettings.setUseWideViewPort(true);
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);
        websettings.setLoadWithOverviewMode(true);
        websettings.setDisplayZoomControls(false);

        // Every link the page navigates to opens in WebViewActivity; returning true keeps this
        // WebView on the article.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(BlogActivity.this, WebViewActivity.class);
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
                // Only the bundled template triggers the fetch; startsWith also accepts it with a
                // query or fragment. If this fires again, the request repeats, but isInit stops
                // the page being filled twice.
                if (url.startsWith("file:///android_asset/blog.html")) {
                    requestBlog(blog.getArticleId());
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
        webChromeClient = new VideoEnabledWebChromeClient(mWebViewContainer, videoLayout, loadingView, mWebView);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering fullscreen hides the status bar, keeps the screen on, dims the system
                // bars and hides the action bar and nav bar. Leaving fullscreen undoes each step.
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

        // Loading the template starts the chain that ends in requestBlog from onPageFinished.
        mWebView.loadUrl("file:///android_asset/blog.html");
        // Built once here and shown only while showImageZoom waits for the gallery.
        loadingDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content(getString(R.string.loading))
                .cancelable(false)
                .build();

        final View bannerContainer = findViewById(R.id.banner_container);
        final ImageView bannerCloseBtn = (ImageView) findViewById(R.id.banner_close_btn);

        adView = (PublisherAdView) findViewById(R.id.adView);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        // The banner container stays hidden until an ad has actually loaded. The close button
        // hides it for the rest of this activity's life.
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
        // The saved blog includes the collect flag and title already applied from the response, so
        // a recreation starts from them.
        outState.putParcelable("item", blog);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The chrome client consumes back first when it returns true. Otherwise back steps through
        // web history before leaving the activity.
        if (!webChromeClient.onBackPressed()) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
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
        // The container is emptied before destroy() so the WebView is detached from the window
        // first. The field is then nulled, which the late callbacks test before touching it.
        mWebViewContainer.removeAllViews();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request code 13 is the ReplyActivity launch from the reply button; other results are
            // ignored.
            if (requestCode == 13) {
                Intent returnIntent = new Intent();
                // A blog opened by its id alone (a link, a search) has no count yet.
                Integer count = (blog.getCommentCount().isEmpty() ? 0 : Integer.parseInt(blog.getCommentCount())) + 1;

                // Example: a count of "12" becomes "13", and an empty count becomes "1". The
                // updated blog is returned so the caller can refresh its own copy.
                blog.setCommentCount(count.toString());
                returnIntent.putExtra("item", blog);
                setResult(Activity.RESULT_OK, returnIntent);

            }
        }
    }

    /**
     * Replaces the standard action bar with a custom layout: back on the left, share on the right,
     * and a second right icon set up but kept invisible.
     */
    public void initActionBar() {
        mActionBar = getActionBar();
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.view_action_bar_main, null);

        mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
        mActionBarLeftIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_left_icon);
        mActionBarRightIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon);
        mActionBarRightIcon2 = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon_2);

        mActionBarTitle.setText(blog.getTitle());
        mActionBarLeftIcon.setText("\uE60C");
        mActionBarRightIcon.changeTypeface(2);
        mActionBarRightIcon.setText("\uE767");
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
                // The shared text is the article's share address, built from its id, then the
                // title, then the app tag, each on its own line.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://m.cardforum.example/share/blog/" + blog.getArticleId() + "/1\n" + blog.getTitle() + "\n- HongKongCard");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            }
        });

        // Home and title display are turned off so only the custom view shows.
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);

    }

    /**
     * Requires login. The button is disabled and greyed while a request is in flight, so repeat
     * taps are ignored, and it is re-enabled on either outcome. Whether to bookmark or unbookmark
     * follows the blog's current collect flag; success flips the flag and redraws the icon.
     */
    public void bookmarkBtnOnClick() {
        if (!HKC.isLoggedIn()) {
            HKC.toast(getString(R.string.require_login), Toast.LENGTH_SHORT);
        } else if (bookmarkBtn.isEnabled()) {
            bookmarkBtn.setEnabled(false);
            bookmarkBtn.setTextColor(0xFF999999);
            UserRequest request = new UserRequest(this);
            if (!blog.isHasCollect()) {
                request.bookmark(blog.getArticleId(), "blog", new MyCallback() {
                    @Override
                    public void onSuccess(Object resp) {
                        bookmarkBtn.setEnabled(true);
                        bookmarkBtn.setTextColor(0xFFFFFFFF);
                        blog.setHasCollect(true);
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
                request.unbookmark(blog.getArticleId(), "blog", new MyCallback() {
                    @Override
                    public void onSuccess(Object resp) {
                        bookmarkBtn.setEnabled(true);
                        bookmarkBtn.setTextColor(0xFFFFFFFF);
                        blog.setHasCollect(false);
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

    /**
     * Disables the button and shows its own spinner while the article's image list is fetched. An
     * empty list gives a toast; otherwise the URLs open in ImageGridActivity. The button is
     * re-enabled on either outcome.
     */
    public void photoBtnOnClick() {
        if (photoBtn.isEnabled()) {
            final MaterialDialog loadingDialog = new MaterialDialog.Builder(this)
                    .progress(true, 0)
                    .content(getString(R.string.loading))
                    .cancelable(false)
                    .build();
            // runOnUiThread lets these dialog calls work on whichever thread the caller or
            // callback runs; on the UI thread it runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            });
            photoBtn.setEnabled(false);
            photoBtn.setTextColor(0xFF999999);
            BlogRequest request = new BlogRequest(this);
            request.gallery(blog.getArticleId(), new MyCallback() {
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
                    String[] urls = (String[]) resp;
                    if (urls.length == 0) {
                        HKC.toast(getString(R.string.image_not_found), Toast.LENGTH_SHORT);
                    } else {
                        Intent intent = new Intent(BlogActivity.this, ImageGridActivity.class);
                        intent.putExtra("image_urls", urls);
                        startActivity(intent);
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
    }

    /**
     * Picks one of two bookmark glyphs from the collect flag, on the UI thread so it can be called
     * from request callbacks.
     */
    public void updateTopicUIData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (blog.isHasCollect()) {
                    bookmarkBtn.setText("\uE602");
                } else {
                    bookmarkBtn.setText("\uE604");
                }
            }
        });
    }

    /**
     * The response map supplies "blog", "forum_id", "forum_count", "has_collect" and "title". Only
     * after this does the nav bar appear, so bookmark and reply act on server state.
     */
    public void requestBlog(String blogid) {
        BlogRequest request = new BlogRequest(this);
        request.blog(blogid, new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                final String blogItem = (String) respObj.get("blog");
                realForumId = (String) respObj.get("forum_id");
                forumCount = (String) respObj.get("forum_count");
                blog.setHasCollect((Boolean) respObj.get("has_collect"));
                blog.setTitle((String) respObj.get("title"));
                mActionBarTitle.setText(blog.getTitle());
                updateTopicUIData();
                mNavBar.setVisibility(View.VISIBLE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isInit && mWebView != null) {
                            isInit = true;
                            // blogItem is placed verbatim as the argument of the page's
                            // onSuccessResponse, so it must already be a valid JavaScript
                            // expression. The null check skips this once onDestroy has released
                            // the WebView.
                            mWebView.loadUrl("javascript:onSuccessResponse(" + blogItem + ");");
                        }
                    }
                });
                // Reports the screen view with the article title after a fixed prefix.
                ga.send("博客 - " + blog.getTitle());

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Requires login. After the server accepts, the page is told through onSuccessFollow(true);
     * the null check covers a response that arrives after onDestroy.
     */
    private void followUser(String userId) {
        if (!HKC.isLoggedIn()) {
            HKC.toast(getString(R.string.require_login), Toast.LENGTH_SHORT);
        } else {
            UserRequest request = new UserRequest(this);
            request.follow(userId, new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    HKC.toast(getString(R.string.follow_success), Toast.LENGTH_SHORT);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebView != null) {
                                mWebView.loadUrl("javascript:onSuccessFollow(true);");
                            }
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Mirror of followUser: unfollows and tells the page through onSuccessFollow(false).
     */
    private void unFollowUser(String userId) {
        if (!HKC.isLoggedIn()) {
            HKC.toast(getString(R.string.require_login), Toast.LENGTH_SHORT);
        } else {
            UserRequest request = new UserRequest(this);
            request.unfollow(userId, new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    HKC.toast(getString(R.string.unfollow_success), Toast.LENGTH_SHORT);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebView != null) {
                                mWebView.loadUrl("javascript:onSuccessFollow(false);");
                            }
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Fetches the article's whole image list again so the pager can page through all of it,
     * opening at the tapped image. is_call_from_grid is false because the pager is launched
     * straight from the article.
     */
    private void showImageZoom(final String image) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });
        BlogRequest request = new BlogRequest(this);
        request.gallery(blog.getArticleId(), new MyCallback() {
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
                    HKC.toast(getString(R.string.image_not_found), Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(BlogActivity.this, ImagePagerActivity.class);
                    intent.putExtra("image_urls", urls);
                    intent.putExtra("selected_image", image);
                    intent.putExtra("is_call_from_grid", false);
                    startActivity(intent);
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
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Bridge object the page calls from JavaScript. Each method only forwards its argument to the
     * matching activity method on the UI thread.
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        // The page calls these on the WebView's bridge thread; their requests and toasts need the UI thread.
        @JavascriptInterface
        public void showImage(final String imageUrl) {
            runOnUiThread(new Runnable() { public void run() { showImageZoom(imageUrl); } });
        }
        @JavascriptInterface
        public void follow(final String userId) {
            runOnUiThread(new Runnable() { public void run() { followUser(userId); } });
        }
        @JavascriptInterface
        public void unFollow(final String userId) {
            runOnUiThread(new Runnable() { public void run() { unFollowUser(userId); } });
        }

    }

}
