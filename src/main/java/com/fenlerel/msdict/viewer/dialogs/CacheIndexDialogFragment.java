package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.msdict.viewer.R;

/**
 * Tells the user that the dictionary index is cached again on the next start; its dismissal goes
 * to the listener set (the settings screen re-reads the cache state).
 */
public class CacheIndexDialogFragment extends ListenerDialogFragment {

    @Override
    protected int getMessage() {
        // Only the message differs; the button and dismissal handling come from
        // ListenerDialogFragment.
        return R.string.message_cache_index;
    }
}
