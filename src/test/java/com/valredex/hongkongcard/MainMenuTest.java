/*
 * Walks the main screen's two sliding menus and the about-us section. It covers the left menu's
 * entries and the section each opens, and the right menu's sub-categories with a nested level
 * behind a back entry. It also covers the action bar icons that show and hide each menu, and a
 * screen rebuilt from saved state. Sections are checked by the class of the current fragment and
 * by the Category rebuilt from its arguments. Started screens are checked by the intent popped
 * from the activity's shadow.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.SettingActivity;
import com.valredex.hongkongcard.activity.fragment.AboutUsFragment;
import com.valredex.hongkongcard.activity.fragment.AlertFragment;
import com.valredex.hongkongcard.activity.fragment.BlogListFragment;
import com.valredex.hongkongcard.activity.fragment.HomePageFragment;
import com.valredex.hongkongcard.activity.fragment.LoginFragment;
import com.valredex.hongkongcard.activity.fragment.PrivilegeListFragment;
import com.valredex.hongkongcard.activity.fragment.ShareFragment;
import com.valredex.hongkongcard.activity.fragment.TopicListFragment;
import com.valredex.hongkongcard.activity.fragment.TopicListHistoryFragment;
import com.valredex.hongkongcard.activity.fragment.WelcomeOfferListFragment;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 2 (main screen and its menus) and job 6 (about us). */
public class MainMenuTest extends CoreTestBase {

    /**
     * Rebuilds the Category the current section was opened with from its arguments bundle, so a
     * test can check the type and range id of the chosen entry.
     */
    private static Category shown(MainActivity main) {
        return Category.make(section(main).getArguments());
    }

    @Test
    public void leftMenuListsTheConfigCategoriesAndEachOpensItsSection() throws Exception {
        MainActivity main = launchToMain();
        // The fifteen entries must come in this order, and 登入 is listed because no user is logged
        // in.
        assertEquals(Arrays.asList("主頁", "全部討論", "新手討論區", "綜合討論區", "交易討論區", "伸手討論區", "申請信用卡",
                "最新優惠", "博客", "分享優惠", "繳款提示", "瀏覽記錄", "登入", "設定", "關於我們"), leftNames(main));
        Object[][] sections = {{"全部討論", TopicListFragment.class}, {"伸手討論區", TopicListFragment.class},
            {"申請信用卡", WelcomeOfferListFragment.class}, {"最新優惠", PrivilegeListFragment.class},
            {"博客", BlogListFragment.class}, {"分享優惠", ShareFragment.class}, {"繳款提示", AlertFragment.class},
            {"瀏覽記錄", TopicListHistoryFragment.class}, {"登入", LoginFragment.class},
            {"關於我們", AboutUsFragment.class}, {"主頁", HomePageFragment.class}};
        // The entry name is passed as the assert message, so a failure names the entry. 主頁 comes
        // last so that home is the section when 設定 is checked.
        for (Object[] s : sections) {
            tapLeft(main, (String) s[0]);
            assertEquals((String) s[0], s[1], section(main).getClass());
        }
        tapLeft(main, "設定"); // a screen of its own; the section stays
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(HomePageFragment.class, section(main).getClass());
    }

    @Test
    public void rightMenuShowsAllThenSubCategoriesAndASubParentsChildrenUnderBack() throws Exception {
        MainActivity main = launchToMain();
        tapLeft(main, "全部討論");
        ListView right = main.findViewById(R.id.menu_main_right_list);
        List<String> forum = Arrays.asList("全部", "新手入門", "申請心得", "優惠討論", "迎新討論", "博客留言", "里數兌換", "更多交易");
        assertEquals(forum, names(right));
        // 更多交易 is a parent, so tapping it replaces the list with itself as a back entry followed
        // by its children 禮品交換 and 團購.
        tap(right, "更多交易");
        assertEquals(Arrays.asList("更多交易", "禮品交換", "團購"), names(right));
        tap(right, "更多交易"); // the back entry
        assertEquals(forum, names(right));
        tap(right, "全部");
        // 全部 opens TYPE_ALL with range id 1, and a sub-category such as 迎新討論 opens its own range
        // id, 32.
        assertEquals(Category.TYPE_ALL, shown(main).getType());
        assertEquals("1", shown(main).getRangeId());
        tap(right, "迎新討論");
        assertEquals("32", shown(main).getRangeId());

        // Under 申請信用卡, the same 全部 entry keeps the welcome-offer section and gives
        // TYPE_WELCOME_OFFER.
        tapLeft(main, "申請信用卡");
        tap(right, "全部");
        assertEquals(WelcomeOfferListFragment.class, section(main).getClass());
        assertEquals(Category.TYPE_WELCOME_OFFER, shown(main).getType());
    }

    @Test
    public void actionBarIconsOpenAndCloseBothMenus() throws Exception {
        MainActivity main = launchToMain();
        tapLeft(main, "全部討論");
        View v = main.findViewById(R.id.menu_main_left_list);
        // Climbs from the left list through its parents to the SlidingMenu that holds both menus.
        while (!(v instanceof SlidingMenu)) {
            v = (View) v.getParent();
        }
        SlidingMenu menu = (SlidingMenu) v;
        // The left icon toggles the left menu. When the right menu is open, the left icon closes
        // it rather than opening the left one.
        bar(main, R.id.action_bar_left_icon).performClick();
        assertTrue(menu.isMenuShowing() && !menu.isSecondaryMenuShowing());
        bar(main, R.id.action_bar_left_icon).performClick();
        assertFalse(menu.isMenuShowing());
        bar(main, R.id.action_bar_right_icon).performClick(); // a list's right icon only opens the right menu
        assertTrue(menu.isSecondaryMenuShowing());
        bar(main, R.id.action_bar_left_icon).performClick();
        assertFalse(menu.isMenuShowing());

        bar(main, R.id.action_bar_right_icon).performClick(); // choosing an entry closes the menu a moment later
        tap(main.findViewById(R.id.menu_main_right_list), "新手入門");
        // The close is delayed, so the main looper is advanced 350 ms before the menu is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertFalse(menu.isMenuShowing());
    }

    @Test
    public void restoredMainScreenKeepsItsSectionAndTitle() throws Exception {
        MainActivity main = launchToMain();
        // For each section, the state is saved and a new MainActivity is built from the same
        // intent and that bundle; the section class and the bar title must both come back.
        for (String name : new String[] {"關於我們", "繳款提示"}) {
            tapLeft(main, name);
            Class<?> before = section(main).getClass();
            Bundle saved = new Bundle();
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
            main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved).get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(before, section(main).getClass());
            assertEquals(name, barTitle(main));
        }
    }

    /** Taps a view of the section and returns the intent it starts, which has this action. */
    private static Intent tapFor(MainActivity main, int id, String action) {
        section(main).getView().findViewById(id).performClick();
        // The section's click must start exactly one activity, and its action is checked before
        // the intent is returned for its data.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(action, started.getAction());
        return started;
    }

    @Test
    public void aboutUsDialsEmailsAndMaps() throws Exception {
        MainActivity main = launchToMain();
        tapLeft(main, "全部討論");
        tapLeft(main, "關於我們");
        Intent dial = tapFor(main, R.id.tel, Intent.ACTION_DIAL);
        // The three views open a dialler for the phone number, an email to the contact address and
        // a map search for the street address.
        assertEquals("tel:+852 5550 0100", dial.getDataString());
        Intent mail = tapFor(main, R.id.email, Intent.ACTION_SEND);
        assertArrayEquals(new String[] {"info@cardapp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent map = tapFor(main, R.id.address, Intent.ACTION_VIEW);
        assertEquals("geo:0,0?q=香港中環德輔道中100號10樓", map.getDataString());

        ShadowDialog.reset(); // the title no longer opens the page picker of the list shown before
        // Tapping the bar title here must open no dialog at all.
        bar(main, R.id.action_bar_title).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
