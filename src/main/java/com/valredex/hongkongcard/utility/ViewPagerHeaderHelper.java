package com.valredex.hongkongcard.utility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns vertical drags on a screen with a folding header above a ViewPager into header moves.
 * A drag that starts within the header and tab strip (the height given, from the top) moves the
 * header: upwards while the header is expanded, downwards while it is folded and the listener
 * says the list below has nothing to scroll back. The layout passes its touch events here.
 */
public class ViewPagerHeaderHelper {

    public interface OnViewPagerTouchListener {
        /**
         * Whether a downward drag should move the header rather than scroll the list.
         */
        boolean isViewBeingDragged(MotionEvent event);

        void onMoveStarted(float eventY);

        /**
         * @param deltaY how far the finger moved since the last call
         */
        void onMove(float eventY, float deltaY);

        void onMoveEnded(boolean isFling, float flingVelocityY);
    }

    private final OnViewPagerTouchListener mListener;
    private final int mTouchSlop;
    private final int mMinimumFlingVelocity;
    private final int mMaximumFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private boolean mHeaderExpand = true;
    private boolean mInHeaderArea;
    private boolean mIsBeingMove;
    private float mInitialMotionY;
    private float mLastMotionY;

    public ViewPagerHeaderHelper(Context context, OnViewPagerTouchListener listener) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mListener = listener;
    }

    /**
     * @return true once a header move has started, so the layout takes the rest of the drag
     */
    public boolean onLayoutInterceptTouchEvent(MotionEvent event, int headerHeight) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionY = mLastMotionY = event.getY();
                mInHeaderArea = event.getY() < headerHeight;
                mIsBeingMove = false;
                trackVelocity(event, true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event, false);
                startMoveIfDragged(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endMove();
                break;
        }
        return mIsBeingMove;
    }

    public boolean onLayoutTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event, false);
                startMoveIfDragged(event);
                if (mIsBeingMove) {
                    float y = event.getY();
                    mListener.onMove(y, y - mLastMotionY);
                    mLastMotionY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingMove) {
                    mLastMotionY = event.getY();
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                    float velocityY = mVelocityTracker.getYVelocity();
                    mListener.onMoveEnded(Math.abs(velocityY) > mMinimumFlingVelocity, velocityY);
                }
                endMove();
                break;
        }
        return true;
    }

    private void startMoveIfDragged(MotionEvent event) {
        if (mIsBeingMove || !mInHeaderArea) {
            return;
        }
        float dy = event.getY() - mInitialMotionY;
        if (Math.abs(dy) > mTouchSlop
                && ((dy < 0 && mHeaderExpand) || (dy > 0 && !mHeaderExpand && mListener.isViewBeingDragged(event)))) {
            mIsBeingMove = true;
            mLastMotionY = event.getY();
            mListener.onMoveStarted(mLastMotionY);
        }
    }

    private void trackVelocity(MotionEvent event, boolean restart) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else if (restart) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(event);
    }

    private void endMove() {
        mIsBeingMove = false;
        mInHeaderArea = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public float getInitialMotionY() {
        return mInitialMotionY;
    }

    public float getLastMotionY() {
        return mLastMotionY;
    }

    /**
     * Tells whether the header now stands expanded (true) or folded (false).
     */
    public void setHeaderExpand(boolean headerExpand) {
        mHeaderExpand = headerExpand;
    }
}
