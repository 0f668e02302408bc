package com.fenlerel.msdict.viewer;

import androidx.fragment.app.Fragment;

/**
 * Activity hosting a list fragment: it decides whether the list opens its first item by itself
 * once loaded (TocFragment.selectDefaultItem).
 */
public interface ListHost {
    boolean shouldSelectDefault(Fragment list);
}
