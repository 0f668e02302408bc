/*
 * Drives MainActivity through its drawer and checks the settings, About and share screens. Each
 * test builds a fresh activity, calls onItemClick with a drawer id, then drains the main looper so
 * the fragment transaction has run before the details pane is read. Preference changes go through
 * choose, which copies what the preference widget does: run the change listener, then store the
 * value only if the listener accepted it. The theme test keeps an ActivityController so the
 * recreated activity can be compared with the one that was changed.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.wotd.WordDaySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings, About and sharing, reached from MainActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs every task already queued on the paused main looper; fragment commits and recreate
     * requests are posted there, so assertions made without this would still see the earlier
     * state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a drawer entry by id alone and returns whatever fragment sits in the details pane once
     * the looper has drained, or null, so callers cast it to the type they expect.
     */
    private static Fragment openDrawerItem(MainActivity main, long id) {
        main.onItemClick(null, null, 0, id);
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /** The user picks a value: the change listener runs first, then the preference keeps it. */
    private static void choose(Preference preference, Object value) {
        // A listener that returns false leaves the preference at its old value. Every preference
        // passed here must have a change listener, and must be a ListPreference or a
        // SwitchPreference, or the casts below fail.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference)
                ((ListPreference) preference).setValue((String) value);
            else
                ((SwitchPreference) preference).setChecked((Boolean) value);
        }
    }

    @Test
    public void settingsOpensWithEachPreference() {
        // setup() carries the activity through create, start and resume, so the drawer can be used
        // at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) openDrawerItem(main, 501L);

        // The key is the assertion message, so a failure names the missing preference.
        for (String key : new String[] { "cache_index", "circle_share", "theme", "word_day", "starting_point", "download_data" })
            assertNotNull(key, settings.findPreference(key));
        // The list shows one row per top-level preference, so the adapter's row count must equal
        // the screen's preference count.
        assertEquals(settings.getPreferenceScreen().getPreferenceCount(), settings.getListView().getAdapter().getCount());
    }

    @Test
    public void choosingAThemeRecreatesTheAppInIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Matched by index: choosing themes[i] must leave the recreated activity on styles[i].
        String[] themes = { "orange", "dark" };
        int[] styles = { R.style.Theme_MSDict_Orange, R.style.Theme_MSDict_Dark };
        for (int i = 0; i < themes.length; i++) {
            // Re-read on each pass because the previous pass recreated the activity under the same
            // controller.
            MainActivity main = controller.get();
            SettingsFragment settings = (SettingsFragment) openDrawerItem(main, 501L);

            choose(settings.findPreference("theme"), themes[i]);
            // Lets the recreate posted by the listener run.
            idle();

            // A recreate swaps in a new instance, so the controller must no longer hold the
            // activity the theme was chosen on.
            assertNotSame(main, controller.get());
            assertEquals(styles[i], (int) shadowOf(controller.get()).callGetThemeResId());
        }
    }

    /** The starting point is read on the next start; choosing it leaves the word-of-day time alone. */
    @Test
    public void startingPointTakesEffectOnTheNextStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) openDrawerItem(main, 501L);

        // Only the stored value changes here; a second MainActivity is built so that its onCreate
        // reads the setting afresh.
        choose(settings.findPreference("starting_point"), true);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof SearchResultsFragment);
        // Choosing the starting point must leave word of the day enabled.
        assertTrue(WordDaySettings.getInstance(next).isEnabled());
    }

    @Test
    public void aboutShowsTheOpenDictionary() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment about = openDrawerItem(main, 503L);

        assertTrue(about instanceof AboutDictionaryFragment);
        // Takes the first loaded dictionary, so at least one must be present; its display name is
        // what the About title must show.
        Dictionary dictionary = DictionaryManager.getInstance(main).getDictionaries()[0];
        assertEquals(dictionary.getDisplayName(), ((TextView) about.getView().findViewById(R.id.about_title)).getText().toString());
    }

    @Test
    public void shareOffersATextWithTheStoreLink() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openDrawerItem(main, 402L);

        // The share goes out as a chooser, with the SEND intent wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the end of the text is pinned: any message may come before the store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppConfig.getShareLink(main)));
    }
}
