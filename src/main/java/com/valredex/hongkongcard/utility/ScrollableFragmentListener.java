/*
 * Callback that lets fragments report their attach and detach along with their position.
 */
package com.valredex.hongkongcard.utility;

public interface ScrollableFragmentListener {
    public void onFragmentAttached(ScrollableListener fragment, int position);

    public void onFragmentDetached(ScrollableListener fragment, int position);
}
