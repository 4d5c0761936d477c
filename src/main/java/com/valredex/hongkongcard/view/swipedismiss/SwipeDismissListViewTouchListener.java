/*
 * Turns sideways drags on ListView rows into dismissals, one gesture at a time. The down event
 * picks the row under the finger and asks the callbacks whether it may go. Move events start and
 * track a swipe once the drag is clearly sideways, and the up event either slides the row out or
 * snaps it back. Rows that slide out are folded by performDismiss, which counts running animations
 * so rows dismissed close together reach onDismiss in one call; mPaused, set by the scroll
 * listener, blocks new swipes.
 */
package com.valredex.hongkongcard.view.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user swipe a ListView row sideways to dismiss it: past half the list's width, or
 * with a fling, the row slides out and folds up, then the callbacks remove it. Set it with
 * setOnTouchListener, and its makeScrollListener as the list's scroll listener so that a
 * scrolling list does not swipe.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked once per gesture, at the down event; a false answer leaves the whole
     * touch to the list.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * Called when rows were dismissed; positions come highest first.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;
    /**
     * Starts at 1 so onTouch reads the list's real width on the first event; a width still 0
     * before layout stays below 2 and is read again on the next event.
     */
    private int mViewWidth = 1;

    /**
     * The three pending lists grow together, one entry per folded row, and are cleared together,
     * so index i means the same row in each.
     */
    private final List<Integer> mPendingPositions = new ArrayList<Integer>();
    private final List<View> mPendingViews = new ArrayList<View>();
    private final List<Integer> mPendingHeights = new ArrayList<Integer>();
    private int mDismissAnimationRefCount = 0;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private boolean mPaused;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The fling threshold is sixteen times the platform minimum; for example a scaled minimum
        // of 50 px/s means a release must reach 800 px/s sideways to count as a fling.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * A scroll listener that stops swipes while the list is being scrolled by touch.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }
        switch (ev.getActionMasked()) {
            // Always returns false so the list still gets the down event and can scroll or click;
            // a tracker is made only for a dismissable row, and later events treat a null tracker
            // as a gesture to ignore.
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                mDownView = findChildAt((int) ev.getRawX(), (int) ev.getRawY());
                if (mDownView != null) {
                    mDownX = ev.getRawX();
                    mDownY = ev.getRawY();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    if (mDownPosition != ListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(ev);
                    } else {
                        mDownView = null;
                    }
                }
                return false;
            }
            // A cancelled gesture slides a half-swiped row back into place, fully opaque, before
            // the state is cleared.
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = ev.getRawX() - mDownX;
                mVelocityTracker.addMovement(ev);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance wins first: on a 1080 px wide list, a drag of more than 540 px either
                // way dismisses whatever the speed.
                if (mSwiping && Math.abs(deltaX) > mViewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mSwiping && mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fling counts only in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // Example: a row dragged 100 px right and released at +1000 px/s, with an 800
                    // px/s threshold, leaves to the right; released at -1000 px/s instead, the
                    // signs differ and it snaps back.
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    // Copied into finals because reset below clears the fields before the slide
                    // animation ends.
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    // Raised before the slide starts, so a second row dismissed during this slide
                    // keeps the batch open until both folds have ended.
                    ++mDismissAnimationRefCount;
                    downView.animate().translationX(dismissRight ? mViewWidth : -mViewWidth).alpha(0).setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView, downPosition);
                                }
                            });
                } else if (mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(ev);
                float deltaX = ev.getRawX() - mDownX;
                float deltaY = ev.getRawY() - mDownY;
                // A swipe starts once the sideways drag passes the touch slop and the vertical
                // drag is under half of it; with a 16 px slop, 30 px right and 10 px down starts
                // one, 30 px right and 20 px down does not.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Cancels the list's own handling of this touch (press state, item click).
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Fades linearly with distance: opaque at rest, half transparent at a quarter
                    // of the list's width and invisible from half the width on.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    // Returning true consumes the move, so the list does not scroll while a row
                    // follows the finger.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Converts the raw point to the list's own coordinates, since each child's hit rect is
     * relative to the list, and returns the first child containing it, or null.
     */
    private View findChildAt(int rawX, int rawY) {
        int[] listViewCoords = new int[2];
        mListView.getLocationOnScreen(listViewCoords);
        int x = rawX - listViewCoords[0];
        int y = rawY - listViewCoords[1];
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Clears only the per-gesture state; mPaused and the pending dismissals survive, since folds
     * may still be running.
     */
    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    /**
     * Folds the swiped-out row up; when the last running fold ends, the callbacks get every
     * pending position and the rows, which the list reuses, are restored.
     */
    private void performDismiss(final View dismissView, int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        mPendingPositions.add(dismissPosition);
        mPendingViews.add(dismissView);
        // The original layout height, which may be a WRAP_CONTENT or MATCH_PARENT constant, is
        // saved so the reused row can get it back.
        mPendingHeights.add(lp.height);

        // Shrinks the row's layout height from its measured height to 1 px over the same short
        // duration as the slide.
        ValueAnimator animator = ValueAnimator.ofInt(dismissView.getHeight(), 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (--mDismissAnimationRefCount > 0) {
                    return;
                }
                // Highest first, so a callback that removes adapter items one by one does not
                // shift those still to be removed; removing 5 before 2 leaves item 2 in place.
                Collections.sort(mPendingPositions, Collections.reverseOrder());
                int[] positions = new int[mPendingPositions.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = mPendingPositions.get(i);
                }
                mCallbacks.onDismiss(mListView, positions);

                for (int i = 0; i < mPendingViews.size(); i++) {
                    View view = mPendingViews.get(i);
                    view.setAlpha(1f);
                    view.setTranslationX(0);
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = mPendingHeights.get(i);
                    view.setLayoutParams(params);
                }
                mPendingPositions.clear();
                mPendingViews.clear();
                mPendingHeights.clear();
            }
        });
        animator.start();
    }
}
