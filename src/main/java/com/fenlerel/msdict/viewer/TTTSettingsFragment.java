/*
 * Settings screen for tap-to-translate, kept in step with the TapToTranslateSettings singleton. On
 * each resume syncPreferences copies the singleton's values into the default SharedPreferences.
 * The bind methods then set the switch, list and circle rows from the singleton and register this
 * fragment as their change listener. onPreferenceChange dispatches by key to methods that save the
 * new value in TapToTranslateSettings; for the switch and dictionary they also notify TTTReceiver
 * before Android O and TTTProvider from O. On Q and later, turning the feature on or choosing this
 * app's own dictionary without overlay permission opens MainActivity with the lookup action
 * instead.
 */
package com.fenlerel.msdict.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;
import com.fenlerel.msdict.viewer.views.DictChoiceListPreference;

public class TTTSettingsFragment
        extends BasePreferenceFragment
        implements Preference.OnPreferenceChangeListener,
        DictChoiceListPreference.MoreDictionariesListener{

    private DictionaryManager dictionaryManager;


    /**
     * Turning it on from Q without overlay permission leaves the setting unchanged: it opens
     * MainActivity with the lookup action and sets the need-refresh flag. Otherwise the legacy
     * flag is saved and receivers are told through TTTReceiver below O or a TTTProvider broadcast
     * from O. Turning it off never takes the permission branch.
     */
    public static void setTapToTranslate(Context context, boolean checked){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checked && !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, context, MainActivity.class);
            context.startActivity(intent);

            TapToTranslatePrefs.setNeedRefresh(context, true);
        } else {
            // If initialize leaves no instance, nothing is saved or broadcast.
            TapToTranslateSettings.initialize(context);
            if(TapToTranslateSettings.getInstance() != null) {
                TapToTranslateSettings.getInstance().setLegacyEnabled(checked, true, context);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    TTTReceiver.setEnabled(context, checked);
                } else {
                    TTTProvider.broadcastEnabledState(context, checked);
                }
                MSDictApp.updateTapToTranslateState(context);
            }
        }
    }


    /**
     * Only one case is diverted: Q or later, overlay permission missing, and the chosen package is
     * this app. That case opens the lookup screen and records "change_dict" in the default
     * preferences without storing the package. Any other package is applied even without the
     * permission.
     */
    private void applyDictPackage(Preference preference, Object newValue) {
        String app = newValue.toString();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(getActivity())) {

            if (getActivity().getPackageName().equals(app)) {
                Intent intent = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, getActivity(), MainActivity.class);
                getActivity().startActivity(intent);

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("change_dict", true).apply();

                return;
            }
        }

        // Relies on the instance that initialize created during onResume.
        TapToTranslateSettings.getInstance().setPackageName(app, true, getActivity());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            TTTReceiver.setDictPackage(getActivity(), app);
        } else {
            TTTProvider.notifyPackagesOfQuery(getActivity(), app);
        }

        MSDictApp.updateTapToTranslateState(getActivity());
    }

    /**
     * Below Q the circle row is removed; from Q it is enabled only while tap-to-translate is on,
     * and it shows the stored fallback flag.
     */
    private void updateCircleSwitch(boolean enabled) {
        Preference preference = findPreference("ttt_circle_switch");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (getPreferenceScreen() != null && preference != null)
                getPreferenceScreen().removePreference(preference);
        } else {
            preference.setEnabled(enabled);
            preference.setOnPreferenceChangeListener(this);
            ((SwitchPreference) preference).setChecked(TapToTranslateSettings.getInstance().isFallbackEnabled());
        }
    }

    /**
     * Stores the circle switch as the fallback setting; skipped when initialize leaves no
     * instance.
     */
    private static void setCircleEnabled(Context context, boolean enabled) {
        TapToTranslateSettings.initialize(context);
        if(TapToTranslateSettings.getInstance() != null) {
            TapToTranslateSettings.getInstance().setFallbackEnabled(enabled, true, context);
        }
    }

    /**
     * Saved in TapToTranslateSettings and passed to TTTReceiver on every version, while the
     * package and main switch go through TTTProvider from O.
     */
    private void applyPromptType(Preference preference, Object newValue) {
        String promptType = newValue.toString();
        TapToTranslateSettings.getInstance().setEntryType(promptType, true, this.getActivity());
        TTTReceiver.setPromptType(this.getActivity(), promptType);
    }

    public static TTTSettingsFragment newInstance() {
        Bundle args = new Bundle();
        TTTSettingsFragment fragment = new TTTSettingsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * This fragment handles both selection changes and the request for more dictionaries from this
     * row.
     */
    private void bindDictPackage() {
        DictChoiceListPreference itemsListPref = (DictChoiceListPreference) findPreference("ttt_dict_package");
        itemsListPref.setOnPreferenceChangeListener(this);
        itemsListPref.setMoreDictionariesListener(this);
    }

    /**
     * From Q the prompt row is taken off the screen, yet its value and listener are still set on
     * the detached object when an instance exists.
     */
    private void bindPromptType() {
        ListPreference listPreference = (ListPreference)findPreference("ttt_prompt_type");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && listPreference != null) {
            getPreferenceScreen().removePreference(listPreference);
        }

        if( listPreference != null && TapToTranslateSettings.getInstance() != null) {
            listPreference.setValue(TapToTranslateSettings.getInstance().getEntryType());
            listPreference.setOnPreferenceChangeListener(this);
        }
    }

    private void bindTranslateSwitch() {
        Preference preference = findPreference("ttt_translate_switch");
        preference.setOnPreferenceChangeListener(this);

        boolean enabled = TapToTranslateSettings.getInstance().isLegacyEnabled();
        ((SwitchPreference) preference).setChecked(enabled);
    }

    /**
     * Copies TapToTranslateSettings values into the default SharedPreferences so the rows show
     * them, writing only keys whose stored value differs. Missing keys read as true for the switch
     * and null for the two strings, so a missing string is always written.
     */
    private void syncPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        SharedPreferences.Editor editor = sp.edit();

        boolean translateOn = sp.getBoolean("ttt_translate_switch", true);
        String packageName = sp.getString("ttt_dict_package", null);
        String promptType = sp.getString("ttt_prompt_type", null);

        TapToTranslateSettings.initialize(getActivity());
        if (TapToTranslateSettings.getInstance() == null)
            return;
        // Reloads the singleton from storage, so the comparison uses persisted values and not
        // cached ones.
        TapToTranslateSettings.getInstance().readAllData(getActivity());

        boolean settingsEnabled = TapToTranslateSettings.getInstance().isLegacyEnabled();
        String settingsPackageName = TapToTranslateSettings.getInstance().getPackageName();
        String settingsPromptType = TapToTranslateSettings.getInstance().getEntryType();

        if (settingsEnabled != translateOn)
            editor.putBoolean("ttt_translate_switch", settingsEnabled);
        // settingsPackageName must be non-null, while a null stored value simply counts as different.
        if (!settingsPackageName.equals(packageName))
            editor.putString("ttt_dict_package", settingsPackageName);
        if (!settingsPromptType.equals(promptType))
            editor.putString("ttt_prompt_type", settingsPromptType);

        // commit writes synchronously, so the values are stored before onResume goes on to bind
        // the rows.
        editor.commit();
    }

    /**
     * Each step casts the host to MainActivity, so this fragment works only inside it. The toolbar
     * height is 88 passed through DisplayUtils.toPixels.
     */
    protected void configureActionBar() {
        ((MainActivity)getActivity()).hideOfflineBar();
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarHeight((int) DisplayUtils.toPixels(88.0f));

        ((MainActivity)getActivity()).setToolbarTitleVisible(true);
        ((MainActivity)getActivity()).setTitle(getString(R.string.title_settings));

        ((MainActivity)getActivity()).getSearchView().setVisibility(View.GONE);

        ((MainActivity)getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onMoreDictionaries() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=publisher:exampleapps"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).openUrlList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must define the keys used later: ttt_translate_switch, ttt_circle_switch,
        // ttt_dict_package and ttt_prompt_type. Several bind steps cast or dereference the found
        // row directly.
        addPreferencesFromResource(R.xml.settings_clipboard);

        dictionaryManager = DictionaryManager.getInstance(getContext());

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).clearToolbarMenu();
        // The shared toolbar's menu items are cleared before the preference list view is created.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returns true for every key, so the preference framework stores each new value after the
        // handler runs.
        switch (preference.getKey()) {
            case "ttt_circle_switch":
                // called when the circle on/off switch is changed
                setCircleEnabled(getActivity(), Boolean.valueOf(newValue.toString()).booleanValue());
                break;
            case "ttt_translate_switch":
                // called when the enable TTT switch is changed
                boolean isSelected = Boolean.valueOf(newValue.toString()).booleanValue();
                // The circle row is updated first, so its enabled state follows the main switch at
                // once.
                updateCircleSwitch(isSelected);
                setTapToTranslate(getActivity(), isSelected);
                break;
            case "ttt_dict_package":
                // called when a dictionary is selected
                applyDictPackage(preference, newValue);
                break;
            case "ttt_prompt_type":
                // called when the prompt is selected
                applyPromptType(preference, newValue);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        configureActionBar();
        // This must run before the bind calls, which read TapToTranslateSettings.getInstance();
        // when it leaves no instance, the rows are left unbound.
        syncPreferences();

        if (TapToTranslateSettings.getInstance() != null)
            bindTranslateSwitch();

        TapToTranslateSettings.initialize(getActivity());

        if(TapToTranslateSettings.getInstance() != null) {
            updateCircleSwitch(TapToTranslateSettings.getInstance().isLegacyEnabled());
        }

        if (TapToTranslateSettings.getInstance() != null)
            bindDictPackage();
        bindPromptType();

        // Dark theme only: black list background and a 3-pixel divider in the separator color.
        if (ThemeActivity.isDarkTheme(getActivity())) {
            getListView().setBackgroundColor(Color.BLACK);
            getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.color_pref_separator)));
            getListView().setDividerHeight(3);
        }
    }

}
