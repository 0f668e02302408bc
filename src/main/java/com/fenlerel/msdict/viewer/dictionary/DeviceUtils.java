package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.Dictionary;

/**
 * What this device may use of the dictionaries: how many it can open, the trial days left, and
 * the dictionary offer (the selected index and count of DictionaryManager) it was first shown.
 */
public class DeviceUtils {

    /** Told when the list of dictionaries has been refreshed. */
    public interface RefreshListener {
        void onDictionariesRefreshed();
    }

    private static final String PREF_OFFER_INDEX = "device-offer-index";
    private static final String PREF_OFFER_COUNT = "device-offer-count";

    private static DeviceUtils instance;

    private final Context context;

    private DeviceUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized, so first calls made at the same time still share one instance.
     */
    public static synchronized DeviceUtils getInstance(Context context) {
        if (instance == null)
            instance = new DeviceUtils(context);
        return instance;
    }

    /**
     * Returns the same object as getInstance.
     */
    public static DeviceUtils getSlotInfo(Context context) {
        return getInstance(context);
    }

    /** The number of dictionaries this device can open now. */
    public int getCount() {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        int count = 0;
        // Counted afresh from the current list on every call.
        for (Dictionary dictionary : manager.getDictionaries()) {
            if (manager.canOpenDictionary(context, dictionary))
                count++;
        }
        return count;
    }

    /**
     * The same count as getCount.
     */
    public int getItemCount() {
        return getCount();
    }

    /** Days left in the trial; 0 before the trial state is read. */
    public int getRemainingTrialDays() {
        TrialManager trialManager = TrialManager.getInstance();
        return trialManager != null ? trialManager.getRemainingDays() : 0;
    }

    /**
     * The same value as getRemainingTrialDays.
     */
    public int getTrialDaysLeft() {
        return getRemainingTrialDays();
    }

    /** No paid dictionary is in the selection. */
    public boolean isFreeDictionary(int selectedIndex, int selectedCount) {
        // selectedIndex plays no part; a count of 0 or less means free.
        return selectedCount <= 0;
    }

    /** The selected dictionary lies beyond the ones the offer holds. */
    public boolean isLimitReached(int selectedIndex, int selectedCount) {
        // A 0-based index against a count: index 3 with count 3 is past the end.
        return selectedIndex >= selectedCount;
    }

    /**
     * Whether the selection is the offer first seen on this device; the first call records it.
     */
    public boolean isSameOffer(int selectedIndex, int selectedCount) {
        // The first selection is kept for good. If (2, 5) was recorded, a later (2, 5) is true and
        // (2, 6) is false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains(PREF_OFFER_INDEX)) {
            prefs.edit().putInt(PREF_OFFER_INDEX, selectedIndex).putInt(PREF_OFFER_COUNT, selectedCount).apply();
            return true;
        }
        // Both keys are written in one edit, so these defaults are not used once the index key
        // exists.
        return prefs.getInt(PREF_OFFER_INDEX, selectedIndex) == selectedIndex
                && prefs.getInt(PREF_OFFER_COUNT, selectedCount) == selectedCount;
    }

    /**
     * Whether the device property of the given name (a field of android.os.Build, e.g.
     * "MANUFACTURER") has the given value, ignoring case; false for an unknown name.
     */
    public boolean matches(String name, String value) {
        if (name == null || value == null)
            return false;
        try {
            // getField finds only public fields, and null is passed as the object because Build's
            // fields are static.
            Object field = Build.class.getField(name).get(null);
            // A field holding null never matches; fields that are not strings are compared by
            // their toString text.
            return field != null && value.equalsIgnoreCase(field.toString());
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
            return false;
        }
    }
}
