/*
 * Fragment base whose subclasses must implement switchTheme to apply a theme change.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.support.v4.app.Fragment;

public abstract class ThemeFragment extends Fragment {

    abstract public void switchTheme();
}
