/*
 * Contract with a drag test for a touch event and a hearShake callback that takes no arguments.
 */
package com.valredex.hongkongcard.utility;

import android.view.MotionEvent;

public interface ScrollableListener {
    public boolean isViewBeingDragged(MotionEvent event);

    public void hearShake();
}
