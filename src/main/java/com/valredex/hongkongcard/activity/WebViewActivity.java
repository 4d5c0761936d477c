package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.view.IconTextView;

public class WebViewActivity extends Activity {

    private ActionBar mActionBar;

    private String url;
    private boolean isShowNav;
    private ProgressBar mProgressbar;
    private AlphaAnimation fadeOut, fadeIn;

    private WebView mWebView;
    private RelativeLayout mWebViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the intent, so a recreated activity reopens the same
        // address. is_show_nav defaults to true when the key is absent.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        url = bundle.getString("url");
        isShowNav = bundle.getBoolean("is_show_nav", true);

        setContentView(R.layout.activity_webview);

        mWebViewContainer = (RelativeLayout) findViewById(R.id.webview_container);
        mWebView = (WebView) findViewById(R.id.webview);
        mProgressbar = (ProgressBar) findViewById(R.id.webview_progressbar);

        // The fade-out runs for 1000 ms and the fade-in for 100 ms. setFillAfter keeps the final
        // alpha, so the bar stays hidden after a page finishes instead of snapping back to fully
        // visible.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);
        fadeOut.setFillAfter(true);
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(100);
        fadeIn.setFillAfter(true);

        WebSettings websettings = mWebView.getSettings();
        websettings.setSupportZoom(false);
        // LOAD_NO_CACHE makes pages load from the network rather than from the HTTP cache.
        websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        websettings.setJavaScriptEnabled(true);
        websettings.setAppCacheEnabled(true);
        websettings.setUseWideViewPort(true);
        websettings.setLoadWithOverviewMode(true);
        websettings.setDisplayZoomControls(false);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The WebView reports progress from 0 to 100, and that value goes straight into
                // the bar.
                mProgressbar.setProgress(progress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading a custom-scheme link. The full URL
                // goes to ShareDirectActivity under the same "url" key, and finish() removes this
                // screen so Back does not return to it. Any other URL returns false and loads in
                // place.
                if (url.startsWith("hkcard://")) {
                    Intent intent = new Intent(WebViewActivity.this, ShareDirectActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    finish();
                    return true;
                }
                return false;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressbar.startAnimation(fadeIn);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressbar.startAnimation(fadeOut);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (!isFinishing()) {
                }

            }
        });
        // initActionBar reads isShowNav, so it must run after the bundle has been read above.
        initActionBar();

        mWebView.loadUrl(url);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("url", url);
        savedInstanceState.putBoolean("is_show_nav", isShowNav);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is detached from its container before destroy(), and the field is then
        // cleared. The null check skips destroy once the field is already null.
        mWebViewContainer.removeAllViews();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Replaces the default action bar with an inflated custom view. The left icon closes the
     * screen, and the four right icons go forward, go back, reload and share the current address,
     * in that order. When isShowNav is false the right icons become INVISIBLE, so they still take
     * up their space in the layout, and their click listeners are still attached.
     */
    public void initActionBar() {
        mActionBar = getActionBar();

        View mCustomView = LayoutInflater.from(this).inflate(R.layout.view_action_bar_webview, null);
        TextView mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
        IconTextView mActionBarLeftIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_left_icon);
        IconTextView mActionBarRightIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon);
        IconTextView mActionBarRightIcon2 = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon_2);
        IconTextView mActionBarRightIcon3 = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon_3);
        IconTextView mActionBarRightIcon4 = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon_4);

        mActionBarTitle.setText("");
        mActionBarLeftIcon.setText("\ue610");
        mActionBarRightIcon.setText("\ue617");
        mActionBarRightIcon2.setText("\ue60c");
        mActionBarRightIcon3.setText("\ue984");
        mActionBarRightIcon4.changeTypeface(2);
        mActionBarRightIcon4.setText("\ue767");

        if (!isShowNav) {
            mActionBarRightIcon.setVisibility(View.INVISIBLE);
            mActionBarRightIcon2.setVisibility(View.INVISIBLE);
            mActionBarRightIcon3.setVisibility(View.INVISIBLE);
            mActionBarRightIcon4.setVisibility(View.INVISIBLE);
        }

        mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mActionBarRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The canGoForward and canGoBack checks make a tap do nothing at either end of the
                // history.
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });

        mActionBarRightIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });

        mActionBarRightIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });

        mActionBarRightIcon4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares getUrl(), the address currently shown, which can differ from the url
                // field after in-page navigation.
                sendIntent.putExtra(Intent.EXTRA_TEXT, mWebView.getUrl());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "傳送到"));
            }
        });

        // Home and title are hidden before the custom view is shown, so only the inflated bar
        // appears.
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }
}
