package com.fenlerel.msdict.viewer.wotd;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The word-of-the-day settings. The "word_day" preference Settings writes is the time of the
 * daily notification, "H:mm"; a value that is no time (such as "off") turns the word of the day
 * off, and no value yet means 8:00.
 */
public class WordDaySettings
{
    public static final String KEY_TIME = "word_day";
    private static final String DEFAULT_TIME = "8:00";

    private final Context context;

    private WordDaySettings(Context context) {
        // The application context is held so that a settings object kept around does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
    }

    /** It holds nothing but the application context, so each call makes its own. */
    public static WordDaySettings getInstance(Context context) {
        return new WordDaySettings(context);
    }

    /**
     * Whether the word's link comes from a remote feed, ending with the word itself, rather than
     * from the local index. WordDayLoader takes every word from the open dictionary's own index
     * (ArticleIndex), whose links carry the entry (&idx=) after the word, so none is remote.
     */
    public boolean isRemoteSource() {
        return false;
    }

    public boolean isEnabled() {
        return parseTime() != null;
    }

    public int getHour() {
        int[] time = parseTime();
        // 8:00 is the fallback used only when the setting is off or unreadable, matching
        // DEFAULT_TIME.
        return time != null ? time[0] : 8;
    }

    public int getMinute() {
        int[] time = parseTime();
        return time != null ? time[1] : 0;
    }

    private int[] parseTime() {
        // The preference is read on every call, so a change made in Settings counts at once.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TIME, DEFAULT_TIME);
        // Examples: "8:00" gives {8, 0}; " 7 : 05" gives {7, 5} after trim; "off" and "7:" give
        // one part (split drops trailing empties), so null; "24:00" is out of range, so null.
        String[] parts = value.split(":");
        if (parts.length != 2)
            return null;
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59)
                return null;
            return new int[] { hour, minute };
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }
}
