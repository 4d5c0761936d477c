/*
 * Keeps a scrollable row of tabs in step with a ViewPager. setViewPager builds one tab per adapter
 * page in the inner TabStrip and registers a single internal page listener. On each scroll that
 * listener moves the strip's indicator and the horizontal scroll; on selection it marks the
 * selected tab; in both cases it then passes the event on to the caller's listener. TabStrip holds
 * the indicator's place as a page index plus a fraction toward the next page, and it draws the
 * border, dividers and indicator from that. The tab layout and the counts are read only while tabs
 * are built, so they must be set before setViewPager.
 */
package com.valredex.hongkongcard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs, one per page of a ViewPager, titled with the adapter's page titles. The tab
 * of the current page is underlined and selected; tapping a tab turns to its page, and the strip
 * scrolls with the pager. Tabs may use a custom layout, and show a result count per tab.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies colours per tab position, and the strip asks for them on every draw. The bottom
     * border uses the divider colour of position 0.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Pixels of the previous tab kept in sight when scrolling to a tab: 24dp, which is 36 px at
     * density 1.5.
     */
    private final int mTitleOffset;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    /**
     * Zero means tabs have no count view.
     */
    private int mCountViewId;
    private String[] mCounts;
    /**
     * Last scroll state reported by the pager; onPageSelected reads it to decide whether to move
     * the indicator itself.
     */
    private int mScrollState;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * Held in a field so the same instance can be removed from the old pager when another pager is
     * set.
     */
    private final ViewPager.OnPageChangeListener mPageListener = new InternalViewPagerListener();
    private final TabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least this view's width, so weighted tabs can fill it when
        // they fit.
        setFillViewport(true);
        mTitleOffset = dp(24);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * The listener gets the pager's page changes after the strip; set it before setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Tabs are inflated from layoutResId, and the page title goes into its TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Each tab shows counts[i] in its TextView countViewId; set it before setViewPager.
     */
    public void setResultCountTabView(int countViewId, String[] counts) {
        mCountViewId = countViewId;
        mCounts = counts;
    }

    /**
     * Shows a new result count in the tab at position.
     */
    public void setDisplayResultCount(int position, String count) {
        // Writes into the array passed to setResultCountTabView, so tabs rebuilt later show the
        // new count too. A position outside the array is not stored, but the matching tab, if
        // there is one, is still updated.
        if (mCounts != null && position >= 0 && position < mCounts.length) {
            mCounts[position] = count;
        }
        // getChildAt gives null for a position with no tab, and then nothing is shown.
        View tab = mTabStrip.getChildAt(position);
        if (tab != null && mCountViewId != 0) {
            TextView countView = (TextView) tab.findViewById(mCountViewId);
            if (countView != null) {
                countView.setText(count);
            }
        }
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager so its page changes no longer move this strip.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        // Tabs are cleared even when the new pager is null, which leaves the strip empty.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Builds one tab per page the adapter reports now. Pages added later get no tab until
        // setViewPager runs again.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            if (mTabViewLayoutId != 0) {
                tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
                titleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setPadding(dp(16), dp(16), dp(16), dp(16));
                tabView = titleView;
            }
            titleView.setText(adapter.getPageTitle(i));
            if (mCountViewId != 0 && mCounts != null && i < mCounts.length) {
                TextView countView = (TextView) tabView.findViewById(mCountViewId);
                if (countView != null) {
                    countView.setText(mCounts[i]);
                }
            }
            tabView.setSelected(i == mViewPager.getCurrentItem());
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up when the tab is clicked; a view no longer in the
                    // strip gives -1 and is ignored.
                    int index = mTabStrip.indexOfChild(v);
                    if (index >= 0) {
                        mViewPager.setCurrentItem(index);
                    }
                }
            });
            // Tabs share out the strip's width when they fit in it, and scroll when they don't.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        // Places the indicator under the current page's tab before any page event arrives.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // Brings the current tab into view once the strip is attached.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // For example, tab 2 with its left edge at 300, no offset and a title offset of 48
            // scrolls to 252, while tab 0 at rest scrolls to 0. HorizontalScrollView clamps the
            // value to its scroll range.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                // Keeps part of the previous tab in sight.
                targetScrollX -= mTitleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Rounds to the nearest pixel: 24dp at density 1.5 is 36, and 16dp at density 1.33 is 21.28,
     * which rounds to 21.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A position with no tab, as when the adapter has grown since the tabs were built,
            // skips the strip updates but still reaches the caller's listener.
            if (position >= 0 && position < mTabStrip.getChildCount()) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTab = mTabStrip.getChildAt(position);
                // The scroll follows the pager's drag; halfway (offset 0.5) past a 200 px tab adds
                // 100 px.
                scrollToTab(position, (int) (positionOffset * selectedTab.getWidth()));
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is idle, no scroll events follow to move the indicator, so it jumps
            // here. During a drag or settle, onPageScrolled already moves it.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The row of tabs: draws a bottom border, the dividers between tabs and the indicator under
     * the current tab, which slides while the pager scrolls.
     */
    private static class TabStrip extends LinearLayout {
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
        private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

        private final Paint mPaint = new Paint();
        private final float mDensity;
        private TabColorizer mColorizer;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout, like other ViewGroups, skips onDraw unless this flag is cleared.
            setWillNotDraw(false);
            mDensity = getResources().getDisplayMetrics().density;
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            // The position is the tab at the left of the current scroll, and the offset is the
            // fraction from 0 toward the next tab.
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        private int indicatorColor(int position) {
            return mColorizer != null ? mColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        private int dividerColor(int position) {
            return mColorizer != null ? mColorizer.getDividerColor(position) : DEFAULT_DIVIDER_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int childCount = getChildCount();
            if (childCount == 0) {
                return;
            }

            mPaint.setColor(dividerColor(0));
            // Draws a bottom border one dp tall across the full width.
            canvas.drawRect(0, height - mDensity, getWidth(), height, mPaint);

            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                mPaint.setColor(dividerColor(i));
                // Each divider is one dp wide, centred on a tab's right edge, and covers the
                // middle half of the height; the last tab gets none.
                canvas.drawRect(child.getRight() - mDensity / 2, height / 4f, child.getRight() + mDensity / 2, height * 3 / 4f, mPaint);
            }

            // getChildAt returns null for a position out of range, and then no indicator is drawn.
            View selectedTab = getChildAt(mSelectedPosition);
            if (selectedTab == null) {
                return;
            }
            float left = selectedTab.getLeft();
            float right = selectedTab.getRight();
            // Blends the indicator between this tab and the next by the offset. At 0.25, with tabs
            // spanning 0 to 200 and 200 to 360, it spans 50 to 240. On the last tab the offset is
            // ignored.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View nextTab = getChildAt(mSelectedPosition + 1);
                left = mSelectionOffset * nextTab.getLeft() + (1f - mSelectionOffset) * left;
                right = mSelectionOffset * nextTab.getRight() + (1f - mSelectionOffset) * right;
            }
            mPaint.setColor(indicatorColor(mSelectedPosition));
            // The indicator is 3dp tall at the bottom edge and takes the colour of the left-hand
            // tab's position.
            canvas.drawRect(left, height - 3 * mDensity, right, height, mPaint);
        }
    }
}
