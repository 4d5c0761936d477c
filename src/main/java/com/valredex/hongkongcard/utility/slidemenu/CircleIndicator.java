/*
 * Draws one dot per slide of the attached ViewPager and fills the dot of the current page. Nothing
 * is drawn until setViewPager gives it a pager. That call records the current item, and a page
 * listener keeps the position up to date and triggers a redraw. Each draw asks the adapter for the
 * slide count again, so dots follow the adapter's count at draw time.
 */
package com.valredex.hongkongcard.utility.slidemenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.valredex.hongkongcard.utility.WotPagerAdapter;

/**
 * A row of dots under a ViewPager, one per slide, with the current slide's dot filled. A
 * looping WotPagerAdapter reports a huge page count, so its real slide count is used and the
 * page position taken modulo that.
 */
public class CircleIndicator extends View {

    private static final int SELECTED_COLOR = 0xFF2150A2;
    private static final int UNSELECTED_COLOR = 0xFFBBBBBB;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;
    private ViewPager mViewPager;
    private int mCurrentPosition;

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts a 4dp radius and an 8dp gap to pixels; at density 2 that is 8 and 16 px, so dot
        // centres are 2 * 8 + 16 = 32 px apart.
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mSpacing = 8 * density;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mCurrentPosition = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position is stored before invalidate so the next draw fills the right dot.
                mCurrentPosition = position;
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    /**
     * Returns 0 with no pager or no adapter, and onDraw then draws nothing.
     */
    private int getSlideCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter instanceof WotPagerAdapter) {
            return ((WotPagerAdapter) adapter).getRealCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size does not depend on the slide count. At density 2 it is 4 * 8 + 8 * 16 =
        // 160 px wide and 2 * 8 + 16 = 32 px high, plus padding. resolveSize then fits it to the
        // parent's spec.
        int width = getPaddingLeft() + getPaddingRight() + (int) (4 * mRadius + 8 * mSpacing);
        int height = getPaddingTop() + getPaddingBottom() + (int) (2 * mRadius + mSpacing);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getSlideCount();
        if (count <= 0) {
            return;
        }
        // Wraps the pager position onto a dot; for example, position 12 with 5 slides selects dot
        // 2.
        int selected = mCurrentPosition % count;
        float step = 2 * mRadius + mSpacing;
        // Centre of the first dot, chosen so the row is centred in the full width. With a width of
        // 160, 3 dots and a step of 32, x is (160 - 64) / 2 = 48, which puts the centres at 48, 80
        // and 112.
        float x = (getWidth() - (count - 1) * step) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == selected ? SELECTED_COLOR : UNSELECTED_COLOR);
            canvas.drawCircle(x + i * step, y, mRadius, mPaint);
        }
    }
}
