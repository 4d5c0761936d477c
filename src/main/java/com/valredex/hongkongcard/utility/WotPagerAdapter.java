package com.valredex.hongkongcard.utility;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valredex.hongkongcard.activity.fragment.WotFragment;
import com.valredex.hongkongcard.core.HKC;

public class WotPagerAdapter extends FragmentPagerAdapter {
    private boolean isInfiniteLoop = false;
    private int size;

    public WotPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {

        // Infinite loop
        return (isInfiniteLoop) ? Integer.MAX_VALUE : HKC.getWotArray().length();
    }

    @Override
    public Fragment getItem(int position) {
        // Wrap the position so it maps onto a real page

        return WotFragment.newInstance(position % HKC.getWotArray().length());
    }

    public int getRealCount() {
        return HKC.getWotArray().length();
    }

    private int getPosition(int position) {
        return isInfiniteLoop ? position % size : position;
    }

    public boolean isInfiniteLoop() {
        return isInfiniteLoop;
    }

    /**
     * If set to true, the adapter reports an effectively unlimited page count so paging wraps around.
     *
     * @param isInfiniteLoop whether paging should wrap around
     * @return this adapter
     */

    public WotPagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
        this.isInfiniteLoop = isInfiniteLoop;
        return this;
    }
}
