/*
 * Checks flashcards started from the toolbar menus of the Favourites and Recent screens: a deck of
 * two stored favourites with flip, Yes and No answers and a score, then a one-word deck from the
 * history. flashcardsFrom opens the drawer screen, fires the toolbar's flashcards item, takes the
 * intent MainActivity recorded and builds FlashcardActivity from it, because Robolectric records a
 * started activity without running it.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenlerel.msdict.index.EntryNode;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Flashcards from the Favourites and Recent screens' menus: question, flip, answers, score. */
@RunWith(RobolectricTestRunner.class)
public class FlashcardActivityTest {

	/**
	 * Runs the main-looper tasks that are already due.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a drawer screen and taps its Flashcards menu item; returns the flashcards it starts. */
	private static FlashcardActivity flashcardsFrom(MainActivity main, int drawerItem) {
		main.onItemClick(null, null, 0, drawerItem);
		idle();
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.flashcards, 0);
		// Null if the menu item started nothing, which makes the next line fail.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FlashcardActivity.class.getName(), intent.getComponent().getClassName());
		FlashcardActivity activity = Robolectric.buildActivity(FlashcardActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static String question(FlashcardActivity activity) {
		return ((TextView) activity.findViewById(R.id.question_view)).getText().toString();
	}

	/** Only the word before the flip; the article, the question and its Yes and No after it. */
	private static void assertFace(FlashcardActivity activity, boolean flipped) {
		// Before the flip only question_view is visible and the four answer views are GONE; after
		// it the reverse holds.
		int answer = flipped ? View.VISIBLE : View.GONE;
		assertEquals(flipped ? View.GONE : View.VISIBLE, activity.findViewById(R.id.question_view).getVisibility());
		for (int id : new int[] { R.id.article, R.id.is_answer_correct_lbl, R.id.yes_radio_btn, R.id.no_radio_btn })
			assertEquals(answer, activity.findViewById(id).getVisibility());
	}

	@Test
	public void favouritesAndRecentWordsAreAskedFlippedAnsweredAndScored() {
		WordListProvider.instance = null; // a fresh install: no history kept from tests before
		// Starts after the history reset so the Recent deck later holds only the word this test
		// opens.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		String dictionary = DictionaryManager.getInstance(main).getDictionaries()[0].getEngine();
		EntryNode favourites = BookmarkStore.getBookmarks(main);
		// BookmarkStore keeps the tree in a static that outlives a test: start with none.
		favourites.clearChildren();
		// Dog is stored before cat, yet the first card asked is cat.
		favourites.addEntry("dog", dictionary + "?open&txt=dog");
		favourites.addEntry("cat", dictionary + "?open&txt=cat");
		// The two entries are persisted before the flashcards start.
		BookmarkStore.persistBookmarks(main);

		FlashcardActivity activity = flashcardsFrom(main, 202);
		assertEquals("cat", question(activity));
		assertFace(activity, false);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_flip_card));
		// The flip is given three seconds of looper time so its delayed work ends before the back
		// is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFace(activity, true);
		// Yes here and No on the next card lead to result_score formatted with 1, 2 and 1.
		activity.findViewById(R.id.yes_radio_btn).performClick();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_next_card));
		idle();
		assertEquals("dog", question(activity));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_flip_card));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		activity.findViewById(R.id.no_radio_btn).performClick();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_end_test));
		idle();
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.result_score, 1, 2, 1),
				shadowOf(result).getMessage().toString());

		// The recent words: the one word read is the deck
		main.showSingleArticle(dictionary + "?open&txt=cheese");
		idle();
		// The recent deck holds the one word read; startsWith allows more text after it.
		activity = flashcardsFrom(main, 201);
		assertTrue(question(activity).startsWith("cheese"));
		assertFace(activity, false);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_flip_card));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFace(activity, true);
	}
}
