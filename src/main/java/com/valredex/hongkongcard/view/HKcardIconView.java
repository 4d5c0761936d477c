package com.valredex.hongkongcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws the phone-key (U+E700-U+E725) and category (U+E8xx) glyphs of the card
 * icon font in assets.
 */
public class HKcardIconView extends TextView {

    public HKcardIconView(Context context) {
        this(context, null);
    }

    public HKcardIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        IconTextView.setAssetFont(this, "fonts/iconfont2.ttf");
    }
}
