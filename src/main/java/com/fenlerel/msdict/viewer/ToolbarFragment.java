package com.fenlerel.msdict.viewer;

import androidx.fragment.app.Fragment;

/**
 * A fragment that puts an action into the toolbar; its host decides what the action does.
 */
public class ToolbarFragment extends Fragment {

    /**
     * Implemented by the activity holding the fragment; the fragment itself gives the action no
     * behaviour.
     */
    public interface Host {
        boolean onToolbarFragmentAction(ToolbarFragment fragment);
    }
}
