package com.valredex.hongkongcard.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A TextView that draws icon glyphs (private-use characters) from an icon font in assets.
 * Font 1, the default, holds the U+E6xx glyphs; font 2 holds the U+E7xx glyphs.
 */
public class IconTextView extends TextView {

    private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeTypeface(1);
    }

    /**
     * Switches to font 1 or font 2 (Typeface.ITALIC, which some callers pass, is 2). Other values
     * keep the current font.
     */
    public void changeTypeface(int font) {
        if (font == 1) {
            setAssetFont(this, "fonts/iconfont.ttf");
        } else if (font == 2) {
            setAssetFont(this, "fonts/iconfont2.ttf");
        }
    }

    /**
     * Sets a font from assets, loaded once per path. A missing font leaves the view's typeface as
     * it is.
     */
    static void setAssetFont(TextView view, String path) {
        Typeface typeface = sTypefaces.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(view.getContext().getAssets(), path);
            } catch (RuntimeException e) {
                return;
            }
            sTypefaces.put(path, typeface);
        }
        view.setTypeface(typeface);
    }
}
