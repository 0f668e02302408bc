/*
 * Builds a PreferenceManager in onCreate, a plain ListView in onCreateView, and a PreferenceScreen
 * each time xml is added. bindPreferences joins screen and list once both exist, so xml can be
 * added before or after the view is made. addPreferencesFromResource needs the manager, so it must
 * come after onCreate.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * An androidx Fragment that shows android.preference preferences inflated from an xml resource
 * in a ListView, as the framework's PreferenceFragment does. The framework keeps the
 * PreferenceManager constructor and the xml inflation to itself, so they are reached by
 * reflection.
 */
public class BasePreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any failure of the hidden constructor becomes an IllegalStateException, so onCreate
            // fails at once and never leaves preferenceManager null.
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            preferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager not available", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        // Binds a screen that was inflated before the view existed, for example one inflated
        // during onCreate.
        bindPreferences();
        return listView;
    }

    @Override
    public void onDestroyView() {
        // With the list cleared, bindPreferences skips binding while there is no view;
        // onCreateView binds the kept screen again.
        listView = null;
        super.onDestroyView();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        try {
            Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            // The current screen goes in as the root, so each later call adds its preferences to
            // the same screen; the first call passes null and gets a new one.
            preferenceScreen = (PreferenceScreen) inflate.invoke(preferenceManager, getActivity(), preferencesResId, preferenceScreen);
        } catch (Exception e) {
            throw new IllegalStateException("Preferences not inflated", e);
        }
        bindPreferences();
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        // Returns null until some xml has been inflated.
        return preferenceScreen != null ? preferenceScreen.findPreference(key) : null;
    }

    public ListView getListView() {
        return listView;
    }

    private void bindPreferences() {
        if (preferenceScreen != null && listView != null)
            preferenceScreen.bind(listView);
    }
}
