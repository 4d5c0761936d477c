/*
 * Routes a FrameLayout's touch interception and touch handling to one listener that can be swapped
 * at run time; while none is set, both calls fall back to FrameLayout's own behaviour, so the
 * layout acts as a plain frame.
 */
package com.valredex.hongkongcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that hands its touch interception and touch handling to a listener, so a screen
 * can take over drags that start anywhere inside it.
 */
public class TouchCallbackLayout extends FrameLayout {

    /**
     * Each result goes back to the view system unchanged: true from the intercept method takes the
     * gesture from the children, and later events of that gesture then go to onLayoutTouchEvent.
     */
    public interface TouchEventListener {
        boolean onLayoutInterceptTouchEvent(MotionEvent event);

        boolean onLayoutTouchEvent(MotionEvent event);
    }

    private TouchEventListener mTouchEventListener;

    public TouchCallbackLayout(Context context) {
        super(context);
    }

    public TouchCallbackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchCallbackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTouchEventListener(TouchEventListener listener) {
        mTouchEventListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mTouchEventListener != null) {
            return mTouchEventListener.onLayoutInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchEventListener != null) {
            return mTouchEventListener.onLayoutTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }
}
