package com.valredex.hongkongcard.activity.fragment;

import android.app.Activity;
import android.content.Context;

import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.utility.ScrollableFragmentListener;
import com.valredex.hongkongcard.utility.ScrollableListener;

/**
 * A tab of a pager with a collapsible header (ProfileActivity). While attached it is registered
 * with its host, a ScrollableFragmentListener, under the tab position given in the arguments.
 */
public abstract class BaseViewPagerFragment extends ThemeFragment implements ScrollableListener {

    /**
     * The host activity while attached, null after detach.
     */
    protected Context mContext;
    protected GA ga;

    private int index;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ga = new GA((HKC) activity.getApplicationContext());
        index = getArguments().getInt("BaseFragment.BUNDLE_FRAGMENT_INDEX");
        if (activity instanceof ScrollableFragmentListener) {
            ((ScrollableFragmentListener) activity).onFragmentAttached(this, index);
        }
    }

    @Override
    public void onDetach() {
        if (mContext instanceof ScrollableFragmentListener) {
            ((ScrollableFragmentListener) mContext).onFragmentDetached(this, index);
        }
        mContext = null;
        super.onDetach();
    }
}
