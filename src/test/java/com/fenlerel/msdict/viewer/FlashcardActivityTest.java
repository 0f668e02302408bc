package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.msdict.index.EntryNode;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** A flashcard test over favourites holding sample words: question, flip, answers, score. */
@RunWith(RobolectricTestRunner.class)
public class FlashcardActivityTest {

	@Test
	public void favouritesAreAskedFlippedAnsweredAndScored() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		String dictionary = DictionaryManager.getInstance(context).getDictionaries()[0].getEngine();
		EntryNode favourites = BookmarkStore.getBookmarks(context);
		// BookmarkStore keeps the tree in a static that outlives a test: start with none.
		favourites.clearChildren();
		favourites.addEntry("dog", dictionary + "?open&txt=dog");
		favourites.addEntry("cat", dictionary + "?open&txt=cat");
		BookmarkStore.persistBookmarks(context);

		Intent intent = new Intent(context, FlashcardActivity.class)
				.putExtra("TITLE", "Favorites").putExtra("SOURCE", 0);
		FlashcardActivity activity = Robolectric.buildActivity(FlashcardActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView question = activity.findViewById(R.id.question_view);
		View article = activity.findViewById(R.id.article);
		assertEquals("cat", question.getText().toString());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_flip_card));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, article.getVisibility());
		assertEquals(View.GONE, question.getVisibility());
		activity.findViewById(R.id.yes_radio_btn).performClick();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_next_card));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("dog", question.getText().toString());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_flip_card));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		activity.findViewById(R.id.no_radio_btn).performClick();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_end_test));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.result_score, 1, 2, 1),
				shadowOf(result).getMessage().toString());
	}
}
