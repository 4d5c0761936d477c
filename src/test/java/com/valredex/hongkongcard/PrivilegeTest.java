/*
 * Drives the privilege screens from the menu list to the detail page, its JavaScript bridge and
 * the screens that bridge opens. A detail page counts as ready once the activity has written a
 * javascript:onSuccessResponse(...) call into its WebView, and pageData parses the JSON argument
 * of that call. Bridge methods run through fromPage, on a thread of their own. Each test then
 * checks the intent left on an activity's shadow. The ids asserted (3101, 3106, 3107, 2101) and
 * the texts must match the server's seeded data.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.valredex.hongkongcard.activity.*;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.model.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PrivilegeTest extends OffersTestBase {
    @Test
    public void listAllThenByBank() throws Exception {
        MainActivity main = launchToMain();
        // One name opens the section that lists every offer. rows waits for at least five data
        // rows, and the first of them must be privilege 3101.
        ListView all = rows(menu(main, "最新優惠"), 5);
        assertEquals("3101", ((Privilege) all.getAdapter().getItem(0)).getNewsId());
        // With two names, menu taps the offers entry and then the bank entry. Waiting for two rows
        // and then asserting exactly two, with headers and footers left out, pins the size of the
        // filtered list.
        ListView bank = rows(menu(main, "最新優惠", "恒生銀行"), 2);
        assertEquals(2, bank.getAdapter().getCount() - bank.getHeaderViewsCount() - bank.getFooterViewsCount());
        // Index 1 means the second data row, because tapRow adds the header count. Its intent must
        // carry privilege 3106 as the "item" parcelable.
        Intent open = tapRow(main, bank, 1);
        assertEquals(PrivilegeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3106", ((Privilege) open.getParcelableExtra("item")).getNewsId());
    }

    @Test
    public void detailBookmarkReplyAndPhotos() throws Exception {
        // A login is needed here because serverGet sends the current user's token, and the
        // bookmark and reply steps act for that user.
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        // page() returns only after onSuccessResponse has been injected, so pageData and the title
        // can be read at once.
        PrivilegeActivity p = page(PrivilegeActivity.class, tapRow(main, rows(menu(main, "最新優惠"), 1), 0));
        assertEquals("海景茶餐廳全單八折", text(p, R.id.action_bar_title).toString());
        assertEquals("3101", pageData(p).getString("newsid"));
        // Bookmarked in the seed: a tap takes the bookmark back.
        assertEquals("\ue602", text(p, R.id.bookmark_btn).toString());
        click(p, R.id.bookmark_btn);
        // The glyph changes only after the server answers, so the test waits for it instead of
        // asserting right after the click.
        waitFor(() -> "\ue604".contentEquals(text(p, R.id.bookmark_btn)));
        assertEquals(p.getString(R.string.uncollect_success), ShadowToast.getTextOfLatestToast());
        // Splitting the favourites JSON on the quoted word privilege gives one more piece than
        // there are matches. A result of zero therefore means no privilege bookmark is left.
        assertEquals(0, serverGet("favorites/all").getJSONArray("data").toString().split("\"privilege\"").length - 1);

        click(p, R.id.reply_btn);
        Intent reply = shadowOf(p).getNextStartedActivity();
        // The reply screen learns the kind of item from the "type" extra.
        assertEquals("privilege", reply.getStringExtra("type"));

        click(p, R.id.photo_btn);
        // The photo screen is not started within the click itself, so the shadow is polled with
        // peek before the intent is taken.
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent grid = shadowOf(p).getNextStartedActivity();
        String[] urls = grid.getStringArrayExtra("image_urls");
        assertTrue(urls[0].endsWith("files/photo.png"));
        GridView g = start(ImageGridActivity.class, grid).findViewById(R.id.grid);
        g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
        // The grid view's context is the grid activity, and that activity's shadow holds the pager
        // intent the tap started.
        Intent pager = shadowOf((android.app.Activity) g.getContext()).getNextStartedActivity();
        assertEquals(urls[0], pager.getStringExtra("selected_image"));
    }

    @Test
    public void pageOpensOffersPrivilegesAndPictures() throws Exception {
        PrivilegeActivity p = page(PrivilegeActivity.class, link("hkcard://privilege/3101"));
        PrivilegeActivity.WebAppInterface page = (PrivilegeActivity.WebAppInterface) bridge(p);
        JSONObject data = pageData(p);

        JSONObject card = data.getJSONArray("welcomeoffers").getJSONObject(0);
        // The arguments come from the page data the activity injected, so the test follows
        // whatever offer the page was handed rather than a fixed id.
        fromPage(() -> page.openWelcomeOffer(card.optString("cardid"), card.optString("cardname"), card.optString("cardslug")));
        assertEquals("2101", ((WelcomeOffer) shadowOf(p).getNextStartedActivity().getParcelableExtra("item")).getCardId());

        JSONObject other = data.getJSONArray("privileges").getJSONObject(0);
        fromPage(() -> page.openPrivilege(other.optString("newsid"), other.optString("title")));
        assertEquals("3107", ((Privilege) shadowOf(p).getNextStartedActivity().getParcelableExtra("item")).getNewsId());

        fromPage(() -> page.showImage(data.optString("contentimg")));
        // showImage starts the pager later, not during the bridge call, hence the wait.
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent pager = shadowOf(p).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(data.optString("contentimg"), pager.getStringExtra("selected_image"));
    }

    @Test
    public void merchantBranchesAndPrivileges() throws Exception {
        PrivilegeActivity p = page(PrivilegeActivity.class, link("hkcard://privilege/3101"));
        JSONObject m = pageData(p).getJSONObject("merchant");
        fromPage(() -> ((PrivilegeActivity.WebAppInterface) bridge(p)).openMerchant(m.optString("merchant_id"), m.optString("merchant_name")));
        MerchantActivity merchant = start(MerchantActivity.class, shadowOf(p).getNextStartedActivity());
        ListView branches = merchant.findViewById(R.id.branch_list);
        ListView privileges = merchant.findViewById(R.id.privilege_list);
        // The two lists load on their own, so the wait needs both counts at two before any row is
        // read.
        waitFor(() -> branches.getAdapter().getCount() == 2 && privileges.getAdapter().getCount() == 2);
        // Each branch row is one plain string made of the name, address and phone joined by
        // newlines.
        assertEquals("海景茶餐廳\n香港中環示範街1號地下\n2555 1001", branches.getAdapter().getItem(0));
        assertEquals("3106", ((Privilege) tapRow(merchant, privileges, 1).getParcelableExtra("item")).getNewsId());
        click(merchant, R.id.merchant_website);
        // The website button passes the merchant's URL in the "url" extra.
        assertEquals("http://seaview-cafe.example/", shadowOf(merchant).getNextStartedActivity().getStringExtra("url"));
    }
}
