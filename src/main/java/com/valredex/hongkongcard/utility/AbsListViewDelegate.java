package com.valredex.hongkongcard.utility;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * Tells whether a downward drag may move the header above a list instead of scrolling the list.
 */
public class AbsListViewDelegate {

    private final int[] mLocation = new int[2];

    /**
     * True when the list has nothing to scroll back: it is empty or at its top, or the touch is
     * not on it.
     */
    public boolean isViewBeingDragged(MotionEvent event, AbsListView view) {
        if (view == null || view.getCount() == 0) {
            return true;
        }
        view.getLocationOnScreen(mLocation);
        float x = event.getRawX() - mLocation[0];
        float y = event.getRawY() - mLocation[1];
        if (x < 0 || x >= view.getWidth() || y < 0 || y >= view.getHeight()) {
            return true;
        }
        View first = view.getChildAt(0);
        return view.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= view.getPaddingTop());
    }
}
