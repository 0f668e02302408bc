package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * The drawer's About: the details of a dictionary (or of every dictionary of the app), its title,
 * name, languages and file. A dialog on tablets; on phones a pane, which puts its title in the
 * host's toolbar.
 */
public class AboutDictionaryFragment extends DialogFragment {

    /** What the About pane needs from its host's toolbar. */
    public interface ActivityCallback {
        void hideOfflineBar();

        void setToolbarTitleVisible(boolean visible);

        void setTitle(CharSequence title);
    }

    /**
     * Kept as arguments, so the choice survives the fragment being recreated.
     */
    private static final String ARG_KEY = "key";
    private static final String ARG_ALL = "all";

    /**
     * @param key            the dictionary to describe
     * @param allDictionaries whether every dictionary of the app is described after it
     */
    public static AboutDictionaryFragment newInstance(String key, boolean allDictionaries) {
        AboutDictionaryFragment fragment = new AboutDictionaryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putBoolean(ARG_ALL, allDictionaries);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_dictionary, container, false);
        String key = getArguments().getString(ARG_KEY);
        boolean all = getArguments().getBoolean(ARG_ALL);

        Dictionary shown = null;
        StringBuilder text = new StringBuilder();
        for (Dictionary dictionary : DictionaryManager.getInstance(getActivity()).getDictionaries()) {
            // Keys are compared as strings. A null key matches no dictionary, and the title then
            // falls back to the app name.
            boolean isKey = dictionary.getKey().equals(key);
            if (isKey)
                shown = dictionary;
            // With all set, dictionaries are described in the manager's order, the chosen one in
            // its place among them.
            if (isKey || all)
                describe(dictionary, text);
        }
        String title = shown != null ? shown.getDisplayName() : getString(R.string.app_name);
        ((TextView) view.findViewById(R.id.about_title)).setText(title);
        ((TextView) view.findViewById(R.id.about_text)).setText(text.toString().trim());

        // A dialog titles itself. As a pane, the title goes to the host's toolbar, and only when
        // the host implements ActivityCallback.
        if (getDialog() != null)
            getDialog().setTitle(title);
        else if (getActivity() instanceof ActivityCallback) {
            ActivityCallback host = (ActivityCallback) getActivity();
            host.hideOfflineBar();
            host.setToolbarTitleVisible(true);
            host.setTitle(title);
        }
        return view;
    }

    private void describe(Dictionary dictionary, StringBuilder text) {
        text.append(dictionary.getDisplayName()).append('\n');
        text.append(getString(R.string.about_dictionary_name, dictionary.getName())).append('\n');
        // Language and file lines appear only when known; the name line is always written.
        if (dictionary.getLanguage() != null)
            text.append(getString(R.string.about_dictionary_languages, dictionary.getLanguage())).append('\n');
        if (dictionary.getPath() != null)
            text.append(getString(R.string.about_dictionary_file, dictionary.getPath())).append('\n');
        // A blank line separates one dictionary from the next.
        text.append('\n');
    }
}
