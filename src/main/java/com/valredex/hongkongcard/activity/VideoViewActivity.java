/*
 * Shows a web page, usually a video, in a web view sized to half the screen height and centred.
 * Any navigation the page starts opens in WebViewActivity instead. The chrome client feeds the
 * progress bar and reports full-screen changes, which toggle the window flags and the inline web
 * view. Back goes first to the chrome client, then to the web history, then closes the activity.
 * The URL survives recreation through saved state, and pause, resume and destroy are passed on to
 * the web view.
 */
package com.valredex.hongkongcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.view.VideoEnabledWebView.VideoEnabledWebChromeClient;
import com.valredex.hongkongcard.view.VideoEnabledWebView.VideoEnabledWebView;

public class VideoViewActivity extends Activity {

  private VideoEnabledWebView mWebView;
  private VideoEnabledWebChromeClient webChromeClient;
  private RelativeLayout mWebViewContainer;
  private String url;
  private ProgressBar mProgressbar;
  private AlphaAnimation fadeIn;
  private AlphaAnimation fadeOut;

  @Override
  @SuppressWarnings("deprecation")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The feature must be requested before setContentView. The bar is then hidden.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

    getActionBar().hide();

    Bundle finalBundle = null == savedInstanceState
        ? getIntent().getExtras()
        : savedInstanceState;

    url = finalBundle.getString("url");

    DisplayMetrics displaymetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    // The height is in pixels, and half of it becomes the web view's height, for example 1920
    // gives 960.
    int height = displaymetrics.heightPixels;

    setContentView(R.layout.activity_videoview);

    mWebViewContainer = (RelativeLayout)findViewById(R.id.videoview_container);
    mWebView = (VideoEnabledWebView)findViewById(R.id.video_view);
    mProgressbar = (ProgressBar) findViewById(R.id.videoview_progressbar);

    // Set parameters
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        height/2
    );
    lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

    mWebView.setLayoutParams(lp);

    // fillAfter keeps each end alpha, so after the 1 second fade-out the bar stays invisible, and
    // the 100 ms fade-in brings it back on each page start.
    fadeOut = new AlphaAnimation(1.0f, 0.0f);
    fadeOut.setDuration(1000);
    fadeOut.setFillAfter(true);
    fadeIn = new AlphaAnimation(0.0f, 1.0f);
    fadeIn.setDuration(100);
    fadeIn.setFillAfter(true);

    // Remote debugging of web contents is switched on only for debuggable builds, and only on
    // KitKat and later, where the call exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
        WebView.setWebContentsDebuggingEnabled(true);
      }
    }

    WebSettings websettings = mWebView.getSettings();
    websettings.setJavaScriptEnabled(true);
    websettings.setAppCacheEnabled(true);
    websettings.setAppCachePath(this.getCacheDir().getPath());
    websettings.setJavaScriptCanOpenWindowsAutomatically(true);
    websettings.setLoadWithOverviewMode(true);
    websettings.setDisplayZoomControls(false);

    mWebView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent = new Intent(VideoViewActivity.this, WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        return true;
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
        mWebView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode,
                                  String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (!isFinishing()) {
        }
      }

    });

    ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
    View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

    // The client gets the container, the video layout, a loading view and the web view. The
    // override passes progress, from 0 to 100, to the bar.
    webChromeClient = new VideoEnabledWebChromeClient(mWebViewContainer, videoLayout, loadingView, mWebView)
    {
      @Override
      public void onProgressChanged(WebView view, int progress)
      {
        mProgressbar.setProgress(progress);
      }
    };
    webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
    {
      @Override
      public void toggledFullscreen(boolean fullscreen)
      {
        // Hide or restore the system bars and the inline web view when the video toggles full screen
        if (fullscreen)
        {
          WindowManager.LayoutParams attrs = getWindow().getAttributes();
          attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
          // The screen is kept on while a video plays full screen, and the flag is cleared again
          // when leaving full screen.
          attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
          getWindow().setAttributes(attrs);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
          {
            //noinspection all
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
          }

          mWebView.setVisibility(View.GONE);

        }
        else
        {
          WindowManager.LayoutParams attrs = getWindow().getAttributes();
          attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
          attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
          getWindow().setAttributes(attrs);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
          {
            //noinspection all
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
          }
          mWebView.setVisibility(View.VISIBLE);

        }

      }
    });
    mWebView.setWebChromeClient(webChromeClient);

    mWebView.loadUrl(url);
  }

  /**
   * Stores the URL so that onCreate can reload it from the saved state.
   */
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putString("url", url);
    super.onSaveInstanceState(savedInstanceState);
  }


  @Override
  public void onDestroy() {
    super.onDestroy();

    // The container is emptied so the web view is detached before it is destroyed.
    mWebViewContainer.removeAllViews();

    if (mWebView != null) {
      mWebView.destroy();
      mWebView = null;
    }
  }

  @Override
  public void onBackPressed(){

    // If the chrome client reports the back press as handled, nothing else happens.
    if ( ! webChromeClient.onBackPressed() )
    {
      if (mWebView.canGoBack())
      {
        mWebView.goBack();
      }
      else
      {
        super.onBackPressed();
      }
    }

  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Pausing the web view together with the activity stops its content while the screen is not
    // visible.
    mWebView.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    mWebView.onResume();
  }

}
