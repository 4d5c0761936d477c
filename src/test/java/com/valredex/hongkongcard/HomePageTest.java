/*
 * Drives the home section of the main screen under Robolectric and checks what each part starts or
 * shows: the slides, the card carousel, the privilege list and the search bar. Each test launches
 * to MainActivity and waits for the home fragment's card layout. It then clicks views and reads
 * either the intent popped from the activity's shadow or the section that replaced home. The
 * helpers chain together: home waits for the section, slide moves the pager and finds the page
 * fragment made for that position, and tap clicks a view and returns the next started intent. One
 * test edits the JSON kept under "home" before launching, so the launched screen reads the changed
 * data.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valredex.hongkongcard.activity.*;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.fragment.WelcomeOfferListFragment;
import com.valredex.hongkongcard.model.*;

import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomePageTest extends OffersTestBase {
    /**
     * Returns the current section only once its card layout is visible, so later lookups see views
     * already bound to the home data rather than a layout still waiting for it.
     */
    static Fragment home(MainActivity main) throws Exception {
        Fragment home = section(main);
        waitFor(() -> home.getView().findViewById(R.id.linearLayout_card).getVisibility() == View.VISIBLE);
        return home;
    }

    /** Turns the slider to slide i (of the five the server sends) and returns its view. */
    static View slide(Fragment home, int i) throws Exception {
        ViewPager pager = home.getView().findViewById(R.id.pager);
        // Picks a position in the middle of the pager's range whose remainder mod 5 is i:
        // Integer.MAX_VALUE / 2 is 1073741823, its remainder mod 5 is 3, so the base is 1073741820
        // and pos is 1073741820 + i, leaving room to scroll either way.
        int pos = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % 5 + i;
        // Passing false turns off the smooth scroll, so the page changes at once instead of
        // animating.
        pager.setCurrentItem(pos, false);
        // A wait whose condition holds at once, used to let queued main-thread work run so the
        // pager has added the page before it is looked up.
        waitFor(() -> true);
        // The tag follows the "android:switcher:<pager id>:<position>" form that
        // FragmentPagerAdapter gives the fragments it adds, so the lookup must use the same pos
        // that was set.
        return home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos).getView();
    }

    /**
     * Returns null when the click started nothing; getNextStartedActivity also removes the intent
     * from the queue, so each tap reads only the intent its own click started.
     */
    static Intent tap(MainActivity main, View v) {
        v.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void slidesOpenByTheirType() throws Exception {
        MainActivity main = launchToMain();
        Fragment home = home(main);
        // Slides 0 to 2 carry three different models in the "item" extra: a welcome offer, a
        // privilege and a blog, each identified by its own id getter.
        assertEquals("2101", ((WelcomeOffer) tap(main, slide(home, 0)).getParcelableExtra("item")).getCardId());
        assertEquals("3101", ((Privilege) tap(main, slide(home, 1)).getParcelableExtra("item")).getNewsId());
        assertEquals("4101", ((Blog) tap(main, slide(home, 2)).getParcelableExtra("item")).getArticleId());
        // Slide 3 is an image slide, where the slide itself and its apply button open two
        // different URLs.
        View image = slide(home, 3);
        assertEquals("http://promo.example/spring", tap(main, image).getStringExtra("url"));
        assertEquals("http://promo.example/spring/apply", tap(main, image.findViewById(R.id.apply_now)).getStringExtra("url"));
        View video = slide(home, 4);
        // Slide 4 is a video: clicking the slide starts nothing and its apply button is hidden,
        // and only its photo view starts VideoViewActivity with the clip's URL.
        assertNull(tap(main, video));
        assertEquals(View.GONE, video.findViewById(R.id.apply_now).getVisibility());
        Intent play = tap(main, video.findViewById(R.id.photo));
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://video.example/cards/intro.mp4", play.getStringExtra("url"));
    }

    @Test
    public void aSlideMissingAFieldIsEmptyAndWithoutSlidesTheRestStillShows() throws Exception {
        ((org.json.JSONObject) store("home")).getJSONArray("adTab").getJSONObject(3).remove("buttonImp");
        // With buttonImp removed from the fourth adTab entry, slide 3 is built without an
        // image_container view at all.
        assertNull(slide(home(launchToMain()), 3).findViewById(R.id.image_container));

        ((org.json.JSONObject) store("home")).put("adTab", new org.json.JSONArray());
        // An empty adTab list hides the pager, while the privilege list and the welcome-offer
        // carousel still fill with five entries each.
        View home = home(launchToMain()).getView();
        assertEquals(View.GONE, home.findViewById(R.id.pager).getVisibility());
        assertEquals(5, ((ListView) home.findViewById(R.id.privilege_listview)).getAdapter().getCount());
        assertEquals(5, ((RecyclerView) home.findViewById(R.id.wo_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void cardsCarouselAndPrivileges() throws Exception {
        MainActivity main = launchToMain();
        View home = home(main).getView();
        assertEquals("Citibank旅遊卡", text(main, R.id.second_card_name).toString());
        // The first card opens welcome offer 2101, and the second card's apply button opens an
        // apply URL that ends in card id 2103.
        assertEquals("2101", ((WelcomeOffer) tap(main, home.findViewById(R.id.first_card_item)).getParcelableExtra("item")).getCardId());
        assertEquals("http://apply.bank.example/card/2103", tap(main, home.findViewById(R.id.second_apply_now)).getStringExtra("url"));

        ListView privileges = home.findViewById(R.id.privilege_listview);
        assertEquals(5, privileges.getAdapter().getCount());
        // This tapRow returns the started intent, and the first row of the privilege list carries
        // privilege 3101.
        assertEquals("3101", ((Privilege) tapRow(main, privileges, 0).getParcelableExtra("item")).getNewsId());

        // A bank logo in the carousel opens that bank's offers.
        RecyclerView carousel = home.findViewById(R.id.wo_recycler_view);
        assertEquals(5, carousel.getAdapter().getItemCount());
        View second = carousel.getLayoutManager().findViewByPosition(1);
        assertEquals("迎新送行李箱或$400現金回贈", ((android.widget.TextView) second.findViewById(R.id.title)).getText().toString());
        // The image container's minimum height is set to half the card's width; with a card 301
        // pixels wide the check expects 150, since integer division drops the remainder.
        assertEquals(second.getWidth() / 2, second.findViewById(R.id.image_container).getMinimumHeight());
        // A card that showed 2101's tag, bound again to 2104 (no tag, a picture that fails).
        RecyclerView.Adapter cards = carousel.getAdapter();
        // A fresh holder is made and bound through the adapter directly, outside the
        // RecyclerView's own layout, so the same holder can be rebound to another position and
        // checked for leftover state.
        RecyclerView.ViewHolder card = cards.createViewHolder(carousel, 0);
        cards.bindViewHolder(card, 0);
        ImageView tag = card.itemView.findViewById(R.id.imp_tag);
        // Waits until 2101's tag picture has arrived, so the rebind below starts from a holder
        // that really shows a tag.
        waitFor(() -> tag.getDrawable() != null);
        // Rebinding to position 3 must clear the tag at once, or a reused card would keep showing
        // the previous card's tag.
        cards.bindViewHolder(card, 3);
        assertNull(tag.getDrawable());
        // Card 2104's picture fails to load, and the progress view must still end up hidden.
        waitFor(() -> card.itemView.findViewById(R.id.image_progress).getVisibility() == View.GONE);
        // Clicking the second card's bank logo replaces home with a WelcomeOfferListFragment for
        // that bank, with the bank's hotline shown.
        second.findViewById(R.id.bank_logo).performClick();
        waitFor(() -> true);
        Fragment bank = section(main);
        assertTrue(bank instanceof WelcomeOfferListFragment);
        ListView lv = rows(bank, 1);
        assertEquals("2102", ((WelcomeOffer) lv.getAdapter().getItem(1)).getCardId());
        assertEquals("2555 0016", text(main, R.id.hotline).toString());
    }

    @Test
    public void searchBarWithHistoryAndSuggestions() throws Exception {
        MainActivity main = launchToMain();
        View home = home(main).getView();
        // The action bar's second right icon opens the search bar, and the main looper is then
        // advanced 400 ms before the bar and the suggestion list are checked.
        actionBar(main).findViewById(R.id.action_bar_right_icon_2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        EditText bar = home.findViewById(R.id.search_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.suggest_list_container).getVisibility());

        // Text of two spaces counts as empty: a toast shows and no search screen starts.
        bar.setText("  ");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(main.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Non-empty text starts SearchResultActivityV2 with the text in the searchText extra, and
        // this search becomes the history entry read below.
        bar.setText("里數");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultActivityV2.class.getName(), search.getComponent().getClassName());
        assertEquals("里數", search.getStringExtra("searchText"));

        // Emptied, the bar lists the history; typed, the suggestions; a tap searches it.
        ListView list = home.findViewById(R.id.suggest_list);
        bar.setText("");
        assertEquals("里數", list.getAdapter().getItem(1));
        bar.setText("白");
        assertEquals("白金卡", list.getAdapter().getItem(1));
        // A click with a null view at position 1 is enough to search the suggestion at that
        // position.
        list.performItemClick(null, 1, 1);
        assertEquals("白金卡", shadowOf(main).getNextStartedActivity().getStringExtra("searchText"));

        // A newline typed at the end submits the text without it.
        bar.setText("八折");
        // The caret is put after both characters so that the appended newline lands at the end of
        // the text.
        bar.setSelection(2);
        bar.getText().append('\n');
        assertEquals("八折", shadowOf(main).getNextStartedActivity().getStringExtra("searchText"));
    }
}
