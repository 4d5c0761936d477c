package com.valredex.hongkongcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView for use inside a ScrollView: it measures to the full height of its rows, so the
 * ScrollView scrolls them all.
 */
public class ListViewInsideScrollView extends ListView {

    public ListViewInsideScrollView(Context context) {
        super(context);
    }

    public ListViewInsideScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewInsideScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
