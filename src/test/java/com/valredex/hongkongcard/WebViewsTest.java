package com.valredex.hongkongcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.valredex.hongkongcard.activity.*;
import com.valredex.hongkongcard.model.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class WebViewsTest extends OffersTestBase {
    /**
     * Explicit intent for a screen in the test application, to which callers add extras.
     */
    static Intent to(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void browserAndItsIcons() throws Exception {
        // Icon 3 reloads, icon 2 goes back once canGoBack is true, and icon 4 shares the URL
        // through a chooser titled 傳送到.
        WebViewActivity web = start(WebViewActivity.class, to(WebViewActivity.class).putExtra("url", "http://promo.example/spring"));
        WebView view = web.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("http://promo.example/spring", shadow.getLastLoadedUrl());
        View bar = actionBar(web);
        bar.findViewById(R.id.action_bar_right_icon_3).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        shadow.setCanGoBack(true);
        bar.findViewById(R.id.action_bar_right_icon_2).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        bar.findViewById(R.id.action_bar_right_icon_4).performClick();
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals("傳送到", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("http://promo.example/spring", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Other links load in place; an hkcard:// link goes to its screen and closes the browser.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://promo.example/more"));
        // True means the link is handled rather than loaded. The browser finishes and starts
        // ShareDirectActivity, which in turn starts the privilege screen and finishes too.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "hkcard://privilege/3102"));
        assertTrue(web.isFinishing());
        Activity router = start(ShareDirectActivity.class, shadowOf(web).getNextStartedActivity());
        assertTrue(router.isFinishing());
        PrivilegeActivity p = page(PrivilegeActivity.class, shadowOf(router).getNextStartedActivity());
        // The routed privilege screen titles itself with the name of offer 3102.
        assertEquals("星光影城戲票買一送一", text(p, R.id.action_bar_title).toString());
    }

    @Test
    public void browserWithoutNavigation() throws Exception {
        // With is_show_nav false, all four right icons are INVISIBLE, and the left icon still
        // closes the screen.
        WebViewActivity web = start(WebViewActivity.class, to(WebViewActivity.class).putExtra("url", "http://a.example/").putExtra("is_show_nav", false));
        for (int id : new int[] {R.id.action_bar_right_icon, R.id.action_bar_right_icon_2, R.id.action_bar_right_icon_3, R.id.action_bar_right_icon_4}) {
            assertEquals(View.INVISIBLE, actionBar(web).findViewById(id).getVisibility());
        }
        actionBar(web).findViewById(R.id.action_bar_left_icon).performClick();
        assertTrue(web.isFinishing());
    }

    /**
     * Runs ShareDirectActivity on a link given as the intent's data, and returns the intent it
     * started, or null.
     */
    static Intent route(String url) {
        Activity router = start(ShareDirectActivity.class, to(ShareDirectActivity.class).setData(android.net.Uri.parse(url)));
        return shadowOf(router).getNextStartedActivity();
    }

    @Test
    public void hkcardLinksRouteByHost() throws Exception {
        // The host picks the screen, and the id after the slash becomes the item: a card id, an
        // article id or a forum id.
        assertEquals("2103", ((WelcomeOffer) route("hkcard://welcomeoffer/2103").getParcelableExtra("item")).getCardId());
        assertEquals("4102", ((Blog) route("hkcard://blog/4102").getParcelableExtra("item")).getArticleId());
        assertEquals("105", ((Topic) route("hkcard://topic/105").getParcelableExtra("topic")).getForumId());
        // A link can also arrive as a url extra. An unknown host such as merchant starts nothing
        // and leaves the router open.
        Activity unknown = start(ShareDirectActivity.class, to(ShareDirectActivity.class).putExtra("url", "hkcard://merchant/5101"));
        assertNull(shadowOf(unknown).getNextStartedActivity());
        assertFalse(unknown.isFinishing());
        for (String bare : new String[] {"hkcard://blog", "blog/4102"}) { // no item id; no host
            assertNull(shadowOf(start(ShareDirectActivity.class, to(ShareDirectActivity.class).putExtra("url", bare))).getNextStartedActivity());
        }
    }

    @Test
    public void anHkcardLinkFromOutsideOpensItsScreen() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("hkcard://welcomeoffer/2101"))
                .addCategory(Intent.CATEGORY_BROWSABLE); // as a browser sends it
        // resolveActivity finds the manifest's handler for a browsable VIEW of the link, and it
        // must be exported for a browser to reach it.
        android.content.pm.ActivityInfo to = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertTrue(to.exported);
        // The resolved class is started with the intent addressed to it.
        Activity router = start(Class.forName(to.name).asSubclass(Activity.class), view.setClassName(to.packageName, to.name));
        assertEquals("2101", ((WelcomeOffer) shadowOf(router).getNextStartedActivity().getParcelableExtra("item")).getCardId());
    }

    @Test
    public void videoView() throws Exception {
        VideoViewActivity video = start(VideoViewActivity.class, to(VideoViewActivity.class).putExtra("url", "http://video.example/cards/intro.mp4"));
        // The video screen hides its action bar.
        assertFalse(video.getActionBar().isShowing());
        WebView view = video.findViewById(R.id.video_view);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("http://video.example/cards/intro.mp4", shadow.getLastLoadedUrl());
        // The view is checked as VISIBLE once onPageFinished has run.
        shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.getVisibility());
        // Unlike the browser, this screen handles a further link (true) by starting an activity
        // with it as the url extra.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://video.example/more"));
        assertEquals("http://video.example/more", shadowOf(video).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void imagePagerOpensOnTheChosenImage() throws Exception {
        String[] urls = {"http://a.example/1.png", "http://a.example/2.png", "http://a.example/3.png"};
        Activity pager = start(ImagePagerActivity.class, to(ImagePagerActivity.class).putExtra("image_urls", urls).putExtra("selected_image", urls[2]));
        // selected_image sets the first page by its index in image_urls, so the third URL gives
        // item 2.
        assertEquals(2, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
    }
}
