package com.valredex.hongkongcard.utility.slidemenu;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Side menus behind an activity's content. attachToActivity wraps the window's content (with
 * its action bar, SLIDING_WINDOW) or the activity's layout (SLIDING_CONTENT) in this layout;
 * setMenu and setSecondaryMenu put the menu layouts behind it, in the activity's own view tree,
 * so the activity finds their views. Showing a menu slides the content aside by the behind
 * width; a tap on the slid content, or a swipe back, shows the content again. A sideways swipe
 * opens a menu where the touch mode allows it (from the edge, anywhere, or never), except on
 * the ignored views.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    private static final int ANIMATION_TIME = 250;

    /**
     * Called when either menu starts to open.
     */
    public interface OnOpenListener {
        void onOpen();
    }

    /**
     * Called when either menu has opened.
     */
    public interface OnOpenedListener {
        void onOpened();
    }

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindWidth;
    private int mShadowWidth;
    private float mFadeDegree;
    private Drawable mShadowDrawable;
    private Drawable mSecondaryShadowDrawable;
    private View mContent;
    private View mMenu;
    private View mSecondaryMenu;
    private View mShownMenu;
    private OnOpenListener mOpenListener;
    private OnOpenedListener mOpenedListener;
    private final List<View> mIgnoredViews = new ArrayList<View>();

    private final int mTouchSlop;
    private final int mMarginWidth;
    private float mDownX;
    private float mDownY;
    private boolean mSwipeAllowed;
    private boolean mTapToClose;

    public SlidingMenu(Activity activity) {
        super(activity);
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        mMarginWidth = (int) (48 * getResources().getDisplayMetrics().density);
        mBehindWidth = (int) (260 * getResources().getDisplayMetrics().density);
    }

    /**
     * Puts this layout between the activity's window (SLIDING_WINDOW) or content frame
     * (SLIDING_CONTENT) and what it held, which becomes the content that slides.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent;
        View content;
        if (slideStyle == SLIDING_CONTENT) {
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
            content = parent.getChildAt(0);
        } else {
            parent = (ViewGroup) activity.getWindow().getDecorView();
            content = parent.getChildAt(0);
            // The window's background is drawn behind its whole tree, so the sliding content
            // gets its own or the menus would show through it.
            if (content.getBackground() == null) {
                TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
                content.setBackgroundResource(a.getResourceId(0, 0));
                a.recycle();
            }
        }
        parent.removeView(content);
        parent.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mContent = content;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The menu: on the left, or on the right in mode RIGHT.
     */
    public void setMenu(int layoutResId) {
        mMenu = addMenu(layoutResId, mMenu);
    }

    /**
     * The right menu of mode LEFT_RIGHT.
     */
    public void setSecondaryMenu(int layoutResId) {
        mSecondaryMenu = addMenu(layoutResId, mSecondaryMenu);
    }

    private View addMenu(int layoutResId, View old) {
        if (old != null) {
            removeView(old);
        }
        View menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        menu.setVisibility(View.INVISIBLE);
        addView(menu, 0, new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT));
        placeMenus();
        return menu;
    }

    /**
     * LEFT, RIGHT or LEFT_RIGHT. A shown menu that the new mode does not have is closed.
     */
    public void setMode(int mode) {
        mMode = mode;
        placeMenus();
        if (mShownMenu != null && mShownMenu != leftMenu() && mShownMenu != rightMenu()) {
            showContent(false);
        }
    }

    public void setTouchModeAbove(int touchModeAbove) {
        mTouchModeAbove = touchModeAbove;
    }

    public void setBehindWidthRes(int resId) {
        mBehindWidth = getResources().getDimensionPixelSize(resId);
        placeMenus();
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    /**
     * The shadow beside the content while the menu shows.
     */
    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    /**
     * The shadow beside the content while the secondary menu shows.
     */
    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    /**
     * How much a menu is dimmed while it slides in: 0 not at all, 1 from fully dark.
     */
    public void setFadeDegree(float fadeDegree) {
        mFadeDegree = fadeDegree;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void showMenu() {
        showMenu(true);
    }

    /**
     * Opens the menu (true) or shows the content (false).
     */
    public void showMenu(boolean show) {
        if (show) {
            open(mMenu);
        } else {
            showContent();
        }
    }

    public void showSecondaryMenu() {
        showSecondaryMenu(true);
    }

    /**
     * Opens the secondary menu (true) or shows the content (false).
     */
    public void showSecondaryMenu(boolean show) {
        if (show) {
            open(mSecondaryMenu);
        } else {
            showContent();
        }
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        mShownMenu = null;
        slideTo(0, animate, null);
    }

    /**
     * True while either menu shows.
     */
    public boolean isMenuShowing() {
        return mShownMenu != null;
    }

    public boolean isSecondaryMenuShowing() {
        return mShownMenu != null && mShownMenu == mSecondaryMenu;
    }

    public void addIgnoredView(View v) {
        if (!mIgnoredViews.contains(v)) {
            mIgnoredViews.add(v);
        }
    }

    /**
     * Ignores a view inside a ScrollView; it is found where the scroll has moved it.
     */
    public void addIgnoredViewInScrollView(ScrollView scrollView, View v) {
        addIgnoredView(v);
    }

    public void removeIgnoredView(View v) {
        mIgnoredViews.remove(v);
    }

    public void clearIgnoredViews() {
        mIgnoredViews.clear();
    }

    private View leftMenu() {
        return mMode == RIGHT ? null : mMenu;
    }

    private View rightMenu() {
        return mMode == RIGHT ? mMenu : mMode == LEFT_RIGHT ? mSecondaryMenu : null;
    }

    private void placeMenus() {
        for (View menu : new View[]{mMenu, mSecondaryMenu}) {
            if (menu != null) {
                LayoutParams lp = (LayoutParams) menu.getLayoutParams();
                lp.width = mBehindWidth;
                lp.gravity = (menu == rightMenu() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
                menu.setLayoutParams(lp);
            }
        }
    }

    private void open(final View menu) {
        if (menu == null || mContent == null || (menu != leftMenu() && menu != rightMenu())) {
            return;
        }
        if (mShownMenu == menu) {
            return;
        }
        mShownMenu = menu;
        for (View m : new View[]{mMenu, mSecondaryMenu}) {
            if (m != null) {
                m.setVisibility(m == menu ? View.VISIBLE : View.INVISIBLE);
            }
        }
        if (mOpenListener != null) {
            mOpenListener.onOpen();
        }
        slideTo(menu == leftMenu() ? mBehindWidth : -mBehindWidth, true, new Runnable() {
            @Override
            public void run() {
                if (mShownMenu == menu && mOpenedListener != null) {
                    mOpenedListener.onOpened();
                }
            }
        });
    }

    private void slideTo(final float x, boolean animate, final Runnable endAction) {
        if (mContent == null) {
            return;
        }
        mContent.animate().cancel();
        // A detached view would run its animation only once attached.
        if (!animate || !isAttachedToWindow() || mContent.getTranslationX() == x) {
            mContent.setTranslationX(x);
            onSlide();
            if (endAction != null) {
                endAction.run();
            }
            return;
        }
        mContent.animate().translationX(x).setDuration(ANIMATION_TIME)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        onSlide();
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        onSlide();
                        if (endAction != null) {
                            endAction.run();
                        }
                    }
                });
    }

    /**
     * Dims the menu by how far it is still covered, hides both menus once the content is back,
     * and redraws the shadow.
     */
    private void onSlide() {
        float open = mBehindWidth == 0 ? 1f : Math.min(1f, Math.abs(mContent.getTranslationX()) / mBehindWidth);
        for (View m : new View[]{mMenu, mSecondaryMenu}) {
            if (m != null) {
                m.setAlpha(1f - mFadeDegree * (1f - open));
                if (open == 0f && mShownMenu == null) {
                    m.setVisibility(View.INVISIBLE);
                }
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mContent == null || mShadowWidth == 0) {
            return;
        }
        float x = mContent.getTranslationX();
        Drawable shadow = (x > 0 ? leftMenu() : rightMenu()) == mMenu ? mShadowDrawable : mSecondaryShadowDrawable;
        if (x == 0 || shadow == null) {
            return;
        }
        int left = x > 0 ? (int) x - mShadowWidth : mContent.getWidth() + (int) x;
        shadow.setBounds(left, 0, left + mShadowWidth, getHeight());
        shadow.draw(canvas);
    }

    /**
     * Keeps the content and the menus clear of the system bars.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mContent == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                float contentLeft = mContent.getLeft() + mContent.getTranslationX();
                // While a menu shows, the content takes no touches of its own: a tap on it closes the menu.
                mTapToClose = mShownMenu != null && mDownX >= contentLeft && mDownX < contentLeft + mContent.getWidth();
                mSwipeAllowed = mShownMenu == null && canSwipeOpen(ev);
                return mTapToClose;
            case MotionEvent.ACTION_MOVE:
                return mSwipeAllowed && swipe(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return mTapToClose || mSwipeAllowed;
            case MotionEvent.ACTION_MOVE:
                if (mSwipeAllowed) {
                    swipe(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mTapToClose) {
                    showContent();
                }
                mTapToClose = false;
                mSwipeAllowed = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mTapToClose = false;
                mSwipeAllowed = false;
                return true;
        }
        return true;
    }

    /**
     * Opens the menu on the side the finger moves away from, once the move is clearly sideways.
     */
    private boolean swipe(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
            return false;
        }
        View menu = dx > 0 ? leftMenu() : rightMenu();
        if (menu == null || (mTouchModeAbove == TOUCHMODE_MARGIN && (dx > 0 ? mDownX > mMarginWidth : mDownX < getWidth() - mMarginWidth))) {
            mSwipeAllowed = false;
            return false;
        }
        mSwipeAllowed = false;
        open(menu);
        return true;
    }

    private boolean canSwipeOpen(MotionEvent ev) {
        if (mTouchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        Rect rect = new Rect();
        int[] location = new int[2];
        for (View v : mIgnoredViews) {
            if (v.isShown()) {
                v.getLocationOnScreen(location);
                rect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
                if (rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    return false;
                }
            }
        }
        return true;
    }
}
