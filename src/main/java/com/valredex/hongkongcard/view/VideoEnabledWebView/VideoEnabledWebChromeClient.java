package com.valredex.hongkongcard.view.VideoEnabledWebView;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video in the activity's video layout: the layout with the WebView
 * is hidden and the video layout shown, and back again when the video leaves full screen. The
 * video layout must not sit inside the hidden one. Activities pass their back key to
 * onBackPressed first.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View activityNonVideoView;
    private ViewGroup activityVideoView;
    private View loadingView;

    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * @param activityNonVideoView the layout holding the WebView, hidden while a video is full screen
     * @param activityVideoView    the (normally hidden) layout the video is shown in
     * @param loadingView          shown while a video loads, or null
     * @param webView              the WebView this client is set on
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoView != null) {
            // Already full screen: refuse a second video.
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (videoView == null) {
            return;
        }
        activityVideoView.removeView(videoView);
        activityVideoView.setVisibility(View.GONE);
        activityNonVideoView.setVisibility(View.VISIBLE);
        CustomViewCallback callback = videoViewCallback;
        videoView = null;
        videoViewCallback = null;
        // Tells the page the video has left full screen (it may call back here, which now returns).
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView == null) {
            return super.getVideoLoadingProgressView();
        }
        if (loadingView.getParent() instanceof ViewGroup) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        loadingView.setVisibility(View.VISIBLE);
        return loadingView;
    }

    /**
     * Leaves full screen if a video is shown there.
     *
     * @return true if the back key was used for that, false if the activity should handle it
     */
    public boolean onBackPressed() {
        if (videoView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
