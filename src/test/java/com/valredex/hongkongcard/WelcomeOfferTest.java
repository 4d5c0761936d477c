/*
 * Robolectric tests of the card-application ("申請信用卡") screens, driven through helpers inherited
 * from OffersTestBase. They cover the full card list, one bank's list with its contact header, and
 * choosing a page from the title. They also cover the offer detail page with its bookmark, reply,
 * share and privilege links, for a member and for a guest, and the error shown for an unknown
 * card. Each test that needs a member calls login before launchToMain. tapRow and detailIntent
 * yield the Intent a row starts, and page then opens that Intent as the next activity.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.activity.*;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.model.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WelcomeOfferTest extends OffersTestBase {
    @Test
    public void listAllThenByBankWithItsHeader() throws Exception {
        MainActivity main = launchToMain();
        Fragment all = menu(main, "申請信用卡");
        ListView lv = rows(all, 5);
        // The list of every bank's cards carries no header, unlike the single-bank list below,
        // which has one.
        assertEquals(0, lv.getHeaderViewsCount());
        assertEquals("2101", ((WelcomeOffer) lv.getAdapter().getItem(0)).getCardId());
        // The row that showed 2101's tag, reused for 2104 (no apply links, a picture that fails):
        // no tag, the rest of the offer read, and the spinner ends.
        View row = lv.getAdapter().getView(0, null, lv);
        ImageView tag = row.findViewById(R.id.imp_tag);
        // The test waits until 2101's tag picture is really set. Without that, the null checked
        // after reuse would pass without proving that rebinding clears the tag.
        waitFor(() -> tag.getDrawable() != null);
        // Passing row as the convertView makes the adapter rebind that same view for the fourth
        // item, 2104, instead of inflating a new one.
        lv.getAdapter().getView(3, row, lv);
        assertNull(tag.getDrawable());
        assertEquals("$80,000", ((TextView) row.findViewById(R.id.income)).getText().toString());
        // image_progress must still reach GONE even though 2104's picture fails to load.
        waitFor(() -> row.findViewById(R.id.image_progress).getVisibility() == View.GONE);

        ListView bank = rows(menu(main, "申請信用卡", "匯豐銀行"), 2);
        assertEquals(1, bank.getHeaderViewsCount());
        // The adapter's count also holds the one header and one further view, so 4 entries minus 2
        // leaves the 2 rows waited for.
        assertEquals(2, bank.getAdapter().getCount() - 2);
        assertEquals("2555 0017", text(main, R.id.hotline).toString());
        // Tapping a number starts a dial Intent whose data is "tel:" followed by the number
        // exactly as shown.
        click(main, R.id.hotline);
        assertEquals("tel:2555 0017", shadowOf(main).getNextStartedActivity().getData().toString());
        click(main, R.id.lostcard_tel);
        assertEquals("tel:2555 9017", shadowOf(main).getNextStartedActivity().getData().toString());

        click(main, R.id.bank_website);
        // In the website dialog, the first choice opens the bank's site, passed as the "url"
        // extra, and the second shares the bank's contact text.
        chooseInDialog(0);
        assertEquals("http://bank0017.example/", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        click(main, R.id.bank_website);
        chooseInDialog(1);
        // The share goes through a chooser, so the text sits in the Intent wrapped under
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("匯豐銀行:\n查詢熱線:2555 0017 1>2>*\n報失卡熱線:2555 9017 2>#", share.getStringExtra(Intent.EXTRA_TEXT));

        // The external card opens its own page, the others their detail screen.
        assertEquals("http://apply.bank.example/amex", tapRow(main, bank, 1).getStringExtra("url"));
        assertEquals(WelcomeOfferActivity.class.getName(), tapRow(main, bank, 0).getComponent().getClassName());
    }

    /**
     * Selects item which in the latest MaterialDialog's list, then confirms with the positive
     * button, as a user would.
     */
    static void chooseInDialog(int which) throws Exception {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView items = d.getListView();
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void pagesFromTheTitle() throws Exception {
        MainActivity main = launchToMain();
        ListView lv = rows(menu(main, "申請信用卡"), 5);
        // Tapping the action-bar title opens the page picker; its list holds one entry per page,
        // here 2.
        click(main, R.id.action_bar_title);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView pages = d.getCustomView().findViewById(R.id.dialog_category_page_list);
        assertEquals(2, pages.getAdapter().getCount());
        // Choosing the second entry loads page 2 into the same list in place of page 1, giving 2
        // rows that start with 2106.
        pages.performItemClick(null, 1, 1);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        assertEquals("2106", ((WelcomeOffer) lv.getAdapter().getItem(0)).getCardId());
    }

    /**
     * Gives the Intent started by tapping the first row of the full list, which is card 2101 in
     * the tests that use it.
     */
    static Intent detailIntent(MainActivity main) throws Exception {
        return tapRow(main, rows(menu(main, "申請信用卡"), 1), 0);
    }

    @Test
    public void detailFedFromItsAnswer() throws Exception {
        // Logging in before launchToMain makes the detail page load for a member, which
        // bookmarking and replying need (compare guestCannotBookmarkOrReply).
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        WelcomeOfferActivity wo = page(WelcomeOfferActivity.class, detailIntent(main));
        // pageData gives the server answer the page was filled from, so the checks below compare
        // the screen and the bridge call with that answer.
        JSONObject data = pageData(wo);
        assertEquals("2101", data.getJSONObject("WelcomeOffer").getJSONObject("base").getString("cardid"));
        assertTrue(data.getJSONObject("WelcomeOffer").getString("content").contains("超市禮券"));
        assertEquals("匯豐白金Visa卡", text(wo, R.id.action_bar_title).toString());
        // This is the glyph for an offer that is not yet bookmarked; the click below should turn
        // it into the other glyph.
        assertEquals("\ue604", text(wo, R.id.bookmark_btn).toString());
        assertEquals(android.view.View.VISIBLE, wo.findViewById(R.id.nav_bar).getVisibility());

        click(wo, R.id.bookmark_btn);
        // The new glyph is waited for rather than checked at once, because the change need not
        // happen within the click itself.
        waitFor(() -> "\ue602".contentEquals(text(wo, R.id.bookmark_btn)));
        assertEquals(wo.getString(R.string.collect_success), ShadowToast.getTextOfLatestToast());
        // A freshly opened detail page for the same card also shows the bookmarked glyph, so the
        // state outlives the first page's views.
        assertEquals("\ue602", text(page(WelcomeOfferActivity.class, detailIntent(main)), R.id.bookmark_btn).toString());

        // 2101 has a comment topic already: reply opens it.
        click(wo, R.id.reply_btn);
        Intent topic = shadowOf(wo).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("111", ((Topic) topic.getParcelableExtra("topic")).getForumId());

        // The share action is the action bar's right icon; as with the bank share, its text
        // arrives wrapped in EXTRA_INTENT.
        actionBar(wo).findViewById(R.id.action_bar_right_icon).performClick();
        Intent share = shadowOf(wo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://m.cardportal.example/share/welcomeoffer/2101/1\n匯豐白金Visa卡\n- HongKongCard",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // A privilege of the same bank, opened from the page.
        JSONObject p = data.getJSONObject("WelcomeOffer").getJSONArray("privileges").getJSONObject(0);
        // fromPage runs the bridge call as the page's JavaScript would, using the newsid and title
        // of the answer's first privilege of the same bank.
        fromPage(() -> ((WelcomeOfferActivity.WebAppInterface) bridge(wo)).openPrivilege(p.optString("newsid"), p.optString("title")));
        Intent open = shadowOf(wo).getNextStartedActivity();
        assertEquals("3101", ((Privilege) open.getParcelableExtra("item")).getNewsId());
        // Opening that Intent as a PrivilegeActivity shows the privilege's title in the action
        // bar.
        assertEquals("海景茶餐廳全單八折", text(page(PrivilegeActivity.class, open), R.id.action_bar_title).toString());
    }

    @Test
    public void firstReplyStartsTheOffersTopic() throws Exception {
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        // This is the second card of the two-row list, which, unlike 2101, has no comment topic
        // before this test replies.
        Intent second = tapRow(main, rows(menu(main, "申請信用卡"), 2), 1);
        WelcomeOfferActivity wo = page(WelcomeOfferActivity.class, second);
        // The first reply creates the offer's topic, so the page is opened again for its reply
        // button to find that topic.
        replyFrom(wo, "行李箱幾大？");
        WelcomeOfferActivity again = page(WelcomeOfferActivity.class, second);
        click(again, R.id.reply_btn);
        Topic topic = shadowOf(again).getNextStartedActivity().getParcelableExtra("topic");
        // The topic's range name, read straight from the server, shows the topic was filed under
        // the welcome-offer discussion range.
        assertEquals("迎新討論", serverGet("forums/content?id=" + topic.getForumId()).getJSONObject("topic").getString("range_name"));
    }

    @Test
    public void guestCannotBookmarkOrReply() throws Exception {
        MainActivity main = launchToMain();
        WelcomeOfferActivity wo = page(WelcomeOfferActivity.class, detailIntent(main));
        // As a guest, the bookmark button only toasts require_login, the reply button starts no
        // activity, and the glyph stays unbookmarked.
        click(wo, R.id.bookmark_btn);
        assertEquals(wo.getString(R.string.require_login), ShadowToast.getTextOfLatestToast());
        click(wo, R.id.reply_btn);
        assertNull(shadowOf(wo).getNextStartedActivity());
        assertEquals("\ue604", text(wo, R.id.bookmark_btn).toString());
    }

    @Test
    public void unknownOfferShowsTheServersError() throws Exception {
        WelcomeOfferActivity wo = start(WelcomeOfferActivity.class, link("hkcard://welcomeoffer/9999"));
        loaded(wo);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the server's own refusal text, and the nav bar is never made visible.
        assertEquals("找不到此信用卡。", ShadowToast.getTextOfLatestToast());
        assertNotEquals(android.view.View.VISIBLE, wo.findViewById(R.id.nav_bar).getVisibility());
    }
}
