/*
 * Builds the settings screen and, on every resume, rewires each preference against current app
 * state. Cache and download entries are enabled or disabled from the dictionary lock and
 * download-service state. Update, tap-to-translate and redeem entries are removed when their
 * feature does not apply. Clicks are routed to the host MainActivity, which every setup step
 * assumes is the host. The prefs field is filled in onCreate and read by the setup steps in
 * onResume, so onCreate must run first. A dismissed dialog calls back into onDismiss, which
 * re-evaluates the cache entry.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.CommercialPopupManager;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.update.UpdateChecker;
import com.fenlerel.msdict.util.AppStates;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.util.FeatureChecker;
import com.fenlerel.msdict.viewer.dictionary.DeviceUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class SettingsFragment  extends BasePreferenceFragment implements DialogInterface.OnDismissListener,
        Preference.OnPreferenceChangeListener {
    /**
     * DictionaryManager singleton assigned in onCreate; setupRedeemPref and setupWordDayPref read
     * it during onResume.
     */
    private DictionaryManager prefs;
    /**
     * Disables the "cache_index" entry when nothing is left to cache, otherwise enables it and
     * wires its click to the cache dialog.
     */
    private void refreshCachePref() {
        Preference cacheIndex = findPreference("cache_index");
        final DictionaryManager manager = DictionaryManager.getInstance(getActivity());
        boolean cacheEnabled = false;
        // Before dictionaries are loaded the index counts as cached, so the entry stays disabled
        // rather than offering to cache an index that is not there.
        if (manager.isLoaded())
            cacheEnabled = manager.isIndexCached();
        else
            cacheEnabled = true;
        boolean allLocked = MainActivity.allDictionariesLocked(getActivity());
        boolean downloading = DownloadService.isRunning();
        // Any one condition disables the entry with the "cached" summary; for example a running
        // download disables it even if the index is not cached.
        if (allLocked || downloading || cacheEnabled) {
            cacheIndex.setSummary(getString(R.string.index_cached));
            cacheIndex.setEnabled(false);
        } else {
            cacheIndex.setEnabled(true);
            // The click listener is attached only in the enabled branch; passing this as the
            // dialog's dismiss listener makes onDismiss re-run this method when the dialog closes.
            cacheIndex.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).showCacheIndexDialog(SettingsFragment.this);
                    return true;
                }
            });
        }
    }

    /**
     * With update checks turned off the entry is removed from the screen instead of being
     * disabled; the null checks tolerate a missing screen or key.
     */
    private void setupUpdatePref() {
        Preference checkForUpdate = findPreference(getString(R.string.check_for_update_key));
        if (AppConfig.isUpdateCheckEnabled()) {
            checkForUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    UpdateChecker.checkForUpdates(getActivity());
                    return true;
                }
            });
        } else if (getPreferenceScreen() != null && checkForUpdate != null) {
            getPreferenceScreen().removePreference(checkForUpdate);
        }
    }

    /**
     * Same remove-or-wire pattern as the update entry, keyed on whether tap-to-translate is
     * available for this activity.
     */
    private void setupTranslatePref() {
        Preference translateGroup = findPreference("ttt_translate_group");
        if (FeatureChecker.hasTapToTranslate(getActivity())) {
            translateGroup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    ((MainActivity) getActivity()).showTapToTranslateSettings();
                    return true;
                }
            });
        } else if (getPreferenceScreen() != null && translateGroup!= null) {
            getPreferenceScreen().removePreference(translateGroup);
        }
    }

    /**
     * Sets the summary and installs a listener that accepts every new value, so the preference
     * stores whatever the user picks.
     */
    private void setupCircleSharePref() {
        Preference circleShare = findPreference("circle_share");
        circleShare.setSummary(R.string.summary_circle_share);
        circleShare.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });
    }

    private void setupRedeemPref() {
        Preference redeem = findPreference("redeem_code");
        if (redeem != null) {
            // Treated as free-only when dictionaries are not loaded yet, which makes the removal
            // branch below reachable in that state.
            boolean freeDictsOnly = false;
            if (prefs.isLoaded()) {
                freeDictsOnly = DeviceUtils.getInstance(getContext()).isFreeDictionary(prefs.getSelectedIndex(), prefs.getSelectedCount());
            } else {
                freeDictsOnly = true;
            }
            // Removed only when the selection is free-only and redeem is either disabled or
            // already pointless because premium or a subscription is owned; a loaded selection
            // containing a paid dictionary keeps the entry.
            if (freeDictsOnly && (!MSDictApp.isRedeemEnabled(getContext()) || MSDictApp.hasPremium(getActivity()) || MSDictApp.hasSubscription(getActivity()))) {
                getPreferenceScreen().removePreference(redeem);
            } else {
                redeem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() instanceof MainActivity) {
                            // Users without the full version see the commercial popup for the
                            // current download state instead of the redeem dialog.
                            if (!AppStates.isFullVersion(getActivity())) {
                                CommercialPopupManager.PopupType type = CommercialPopupManager.getDownloadState(getActivity(), false);
                                ((MainActivity) getActivity()).handlePopup(type, null);
                            } else {
                                ((MainActivity)getActivity()).showRedeemDialog(false);
                            }
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Forwards the chosen theme value to the activity as a string as soon as it changes; returning
     * true lets the preference persist it.
     */
    private void setupThemePref() {
        Preference themePref = findPreference("theme");
        themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String themeName = newValue.toString();
                ((MainActivity)getActivity()).applyTheme(themeName, true);
                return true;
            }
        });
    }

    private void setupWordDayPref() {
        Preference wordOfDayTimePref = findPreference("word_day");
        wordOfDayTimePref.setSummary(R.string.summary_word_day);
        // Without dictionaries the entry is greyed out, but the change listener is still installed
        // below.
        if (!prefs.hasDictionaries()) {
            wordOfDayTimePref.setEnabled(false);
        }
        wordOfDayTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String time = newValue.toString();
                // Passes the new time string to WotdManager before the preference stores it.
                WotdManager.getInstance(getActivity()).setTime(time);
                return true;
            }
        });
    }

    private void setupStartingPointPref(){
        Preference startingPointPref = findPreference("starting_point");
        startingPointPref.setSummary("Starting with dictionary");
        startingPointPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });
    }

    /**
     * Unconditionally greys out the download entry; the null check tolerates a layout without
     * "download_data".
     */
    public void disableDownloadPref() {
        Preference downloadData = findPreference("download_data");
        if (downloadData != null) {
            downloadData.setEnabled(false);
            downloadData.setSummary(getString(R.string.settings_downloaded_summary));
        }
    }

    /**
     * Same lock/download test as the cache entry, without the cached condition; the click listener
     * is attached only when the entry is enabled.
     */
    public void updateDownloadPref() {
        Preference downloadData = findPreference("download_data");
        if (downloadData != null) {
            if (MainActivity.allDictionariesLocked(getActivity()) || DownloadService.isRunning()) {
                downloadData.setEnabled(false);
                downloadData.setSummary(getString(R.string.settings_downloaded_summary));
            } else {
                downloadData.setEnabled(true);
                downloadData.setSummary(getString(R.string.settings_download_summary));
                downloadData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).handleDownloadRequest();
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Settings use an 88dp toolbar with the title shown, the back button visible, and the language
     * bar and search view hidden.
     */
    protected void configureToolbar() {
        ((MainActivity) getActivity()).hideOfflineBar();
        ((MainActivity) getActivity()).setBackButtonVisible(true);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarHeight((int) DisplayUtils.dpToPx(88.0f));
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        ((MainActivity) getActivity()).setTitle("✨ Release by Orwen' ✨");
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings.xml must define the keys looked up without a null check (cache_index, word_day,
        // starting_point, circle_share, theme, ttt_translate_group and the update key); a missing
        // one throws a NullPointerException in onResume.
        this.addPreferencesFromResource(R.xml.settings);
        prefs = DictionaryManager.getInstance(getContext());
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).clearToolbarMenu();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Invoked when the cache index dialog opened from refreshCachePref closes, so the entry
     * reflects whether caching finished.
     */
    public void onDismiss(DialogInterface dialog) {
        refreshCachePref();
    }

    /**
     * Casts to ListPreference, so it is only valid for list preferences; it stores the value first
     * so that getEntry returns the label of the new choice for the summary.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference listPreference = (ListPreference) preference;
        listPreference.setValue((String) newValue);
        listPreference.setSummary(listPreference.getEntry());
        return true;
    }

    @Override
    public void onResume() {
        // Every resume re-runs all setup steps, replacing listeners and refreshing enabled states.
        // Changes made elsewhere, such as a finished download, then show up on return.
        super.onResume();
        this.configureToolbar();
        this.updateDownloadPref();
        this.refreshCachePref();
        this.setupWordDayPref();
        this.setupStartingPointPref();
        this.setupCircleSharePref();
        this.setupRedeemPref();
        this.setupTranslatePref();
        this.setupThemePref();
        this.setupUpdatePref();
        // Dark theme gets a black list background and a 3-pixel separator in the preference
        // separator colour.
        if (ThemeActivity.isDarkTheme(this.getActivity())) {
            getListView().setBackgroundColor(Color.BLACK);
            getListView().setDivider(new ColorDrawable(this.getActivity().getResources().getColor(R.color.color_pref_separator)));
            getListView().setDividerHeight(3);
        }
    }
}
