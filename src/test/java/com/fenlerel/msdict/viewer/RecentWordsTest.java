/*
 * Opens cat, dog and cat again through MainActivity, then checks that the Recent screen lists two
 * rows, cat before dog, and that tapping a row opens its article in the pager. Clearing
 * WordListProvider.instance first keeps history from earlier tests out of the count.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Recent words through MainActivity: opened articles listed newest first, each word once; a tap reopens one. */
@RunWith(RobolectricTestRunner.class)
public class RecentWordsTest {

	@Test
	public void openedWordsAreListedNewestFirstWithoutDuplicates() {
		WordListProvider.instance = null; // a fresh install: no history kept from tests before
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String dictionary = DictionaryManager.getInstance(activity).getDictionaries()[0].getEngine();
		// Opening cat a second time moves it to the top rather than adding a row, so the list
		// holds 2 rows.
		for (String word : new String[] {"cat", "dog", "cat"}) {
			activity.showSingleArticle(dictionary + "?open&txt=" + word);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// Drawer id 201 opens the Recent screen in the details pane.
		activity.onItemClick(null, null, 0, 201);
		shadowOf(Looper.getMainLooper()).idle();
		RecentFragment recent = (RecentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
		RecyclerView list = recent.getView().findViewById(R.id.recycler_view);
		assertEquals(2, list.getAdapter().getItemCount());
		// Each row view is itself a TextView; startsWith allows more text after the word.
		assertTrue(((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString().startsWith("cat"));
		assertTrue(((TextView) list.findViewHolderForAdapterPosition(1).itemView).getText().toString().startsWith("dog"));

		// a tap reopens the word
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ArticlePagerFragment pager = (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
		assertEquals("dog", ((ArticleFragment) pager.adapter.getCurrentFragment()).getArticleTitle());
	}
}
