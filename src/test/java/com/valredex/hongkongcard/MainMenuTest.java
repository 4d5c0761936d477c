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
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 2 (main screen and its menus) and job 6 (about us). */
public class MainMenuTest extends CoreTestBase {

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((Category) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    private static View bar(MainActivity main, int id) {
        return main.getActionBar().getCustomView().findViewById(id);
    }

    @Test
    public void leftMenuListsTheConfigCategoriesAndEachOpensItsSection() throws Exception {
        MainActivity main = launchToMain();
        ListView left = main.findViewById(R.id.menu_main_left_list);
        assertEquals(Arrays.asList("主頁", "全部討論", "新手討論區", "綜合討論區", "交易討論區", "伸手討論區", "申請信用卡",
                "最新優惠", "博客", "分享優惠", "繳款提示", "瀏覽記錄", "登入", "設定", "關於我們"), names(left));
        Object[][] sections = {{"全部討論", TopicListFragment.class}, {"伸手討論區", TopicListFragment.class},
            {"申請信用卡", WelcomeOfferListFragment.class}, {"最新優惠", PrivilegeListFragment.class},
            {"博客", BlogListFragment.class}, {"分享優惠", ShareFragment.class}, {"繳款提示", AlertFragment.class},
            {"瀏覽記錄", TopicListHistoryFragment.class}, {"登入", LoginFragment.class},
            {"關於我們", AboutUsFragment.class}, {"主頁", HomePageFragment.class}};
        for (Object[] s : sections) {
            tapLeft(main, (String) s[0]);
            assertEquals((String) s[0], s[1], section(main).getClass());
        }
        tapLeft(main, "設定");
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
        tap(right, "更多交易");
        assertEquals(Arrays.asList("更多交易", "禮品交換", "團購"), names(right));
        assertEquals(Category.TYPE_BACK, ((Category) right.getAdapter().getItem(0)).getType());
        tap(right, "更多交易"); // the back entry
        assertEquals(forum, names(right));

        tap(right, "全部");
        Category all = Category.make(section(main).getArguments());
        assertEquals(Category.TYPE_ALL, all.getType());
        assertEquals("1", all.getRangeId());
        tap(right, "迎新討論");
        assertEquals("32", Category.make(section(main).getArguments()).getRangeId());

        tapLeft(main, "申請信用卡");
        assertEquals("全部", names(right).get(0));
        tap(right, "全部");
        assertEquals(WelcomeOfferListFragment.class, section(main).getClass());
        assertEquals(Category.TYPE_WELCOME_OFFER, Category.make(section(main).getArguments()).getType());
    }

    @Test
    public void actionBarIconsOpenAndCloseBothMenus() throws Exception {
        MainActivity main = launchToMain();
        tapLeft(main, "全部討論");
        SlidingMenu menu = slidingMenu(main);
        bar(main, R.id.action_bar_left_icon).performClick();
        assertTrue(menu.isMenuShowing() && !menu.isSecondaryMenuShowing());
        bar(main, R.id.action_bar_left_icon).performClick();
        assertFalse(menu.isMenuShowing());
        bar(main, R.id.action_bar_right_icon).performClick(); // a list's right icon only opens the right menu
        assertTrue(menu.isSecondaryMenuShowing());
        bar(main, R.id.action_bar_left_icon).performClick();
        assertFalse(menu.isMenuShowing());

        // Choosing an entry closes the menu a moment later.
        bar(main, R.id.action_bar_right_icon).performClick();
        tap(main.findViewById(R.id.menu_main_right_list), "新手入門");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertFalse(menu.isMenuShowing());
    }

    @Test
    public void restoredMainScreenKeepsItsSectionAndTitle() throws Exception {
        MainActivity main = launchToMain();
        for (String name : new String[] {"關於我們", "繳款提示"}) {
            tapLeft(main, name);
            Class<?> shown = section(main).getClass();
            Bundle saved = new Bundle();
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
            MainActivity restored = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved).get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown, section(restored).getClass());
            assertEquals(name, ((TextView) bar(restored, R.id.action_bar_title)).getText().toString());
            main = restored;
        }
    }

    @Test
    public void aboutUsDialsEmailsAndMaps() throws Exception {
        MainActivity main = launchToMain();
        tapLeft(main, "全部討論");
        tapLeft(main, "關於我們");
        View page = section(main).getView();
        page.findViewById(R.id.tel).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+852 5550 0100", dial.getDataString());
        page.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"info@cardapp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        page.findViewById(R.id.address).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=香港中環德輔道中100號10樓", map.getDataString());

        // The title no longer opens the page picker of the list shown before.
        ShadowDialog.reset();
        bar(main, R.id.action_bar_title).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
