package com.fenlerel.msdict.viewer.taptotranslate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Keeps the Tap To Translate flags in a private preferences file named TTT_PREFS. Every getter and
 * setter reaches it through getPreferences.
 */
public class TapToTranslatePrefs
{
    private static final String TTT_SHARED_PREFS = "TTT_PREFS";
    private static final String PREFS_KEY_ALLOWED = "PREFS_KEY_ALLOWED";
    private static final String PREFS_KEY_NEED_REFRESH = "PREFS_KEY_NEED_REFRESH";

    /**
     * Allows Tap To Translate.
     *
     * @param context the UI context used to call
     */
    public static void allow(@NonNull Context context)
    {
        setAllowed(context, true);
    }

    public static void setNeedRefresh(@NonNull Context context, boolean needRefresh)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putBoolean(PREFS_KEY_NEED_REFRESH, needRefresh);
        // commit() writes synchronously, so a needsRefresh call made right after this sees the new
        // value.
        editor.commit();
    }

    /**
     * Disallows Tap To Translate.
     *
     * @param context the UI context used to call
     */
    static void disallow(@NonNull Context context)
    {
        setAllowed(context, false);
    }

    /**
     * Sets the allowed state of Tap To Translate.
     *
     * @param context the UI context used to call
     * @param allowed the allowed state for Tap To Translate
     */
    @SuppressLint("ApplySharedPref")
    private static void setAllowed(@NonNull Context context, boolean allowed)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(PREFS_KEY_ALLOWED, allowed);
        editor.commit();
    }

    /**
     * Returns true if Tap To Translate is allowed.
     *
     * @param context the UI context used to call
     */
    public static boolean isAllowed(@NonNull Context context)
    {
        // A missing key reads as allowed, so the feature stays on until disallow has been called.
        return getPreferences(context).getBoolean(PREFS_KEY_ALLOWED, true);
    }

    public static boolean needsRefresh(@NonNull Context context)
    {
        // This also defaults to true when the key is missing, so a fresh install reports that a
        // refresh is needed.
        return getPreferences(context).getBoolean(PREFS_KEY_NEED_REFRESH, true);
    }

    /**
     * Gets the shared preferences that manage Tap To Translate preferences.
     *
     * @return the shared preferences
     */
    private static SharedPreferences getPreferences(@NonNull Context context)
    {
        return context.getSharedPreferences(TTT_SHARED_PREFS, Context.MODE_PRIVATE);
    }
}
