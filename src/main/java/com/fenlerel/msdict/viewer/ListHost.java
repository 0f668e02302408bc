package com.fenlerel.msdict.viewer;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.util.DisplayUtils;

/**
 * Activity hosting a list fragment: it decides whether the list opens its first item by itself
 * once loaded (TocFragment.selectDefaultItem). By default only the two-pane layout does, where the
 * item opens beside the list.
 */
public interface ListHost {
    default boolean shouldSelectDefault(Fragment list) {
        // Asked on each call, so a layout change between loads changes the answer.
        return DisplayUtils.isTwoPane(list.getActivity());
    }
}
