package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Typing in the toolbar's search field lists the sample's headwords; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {
	/**
	 * Rebuilt by start(), so each helper reads the activity built last.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		// the field has its microphone and camera
		VoiceCameraSearchTest.addRecogniserAndCamera();
		// The activity is built only after the recogniser and camera are registered, so it finds
		// them when it sets up the field.
		start();
	}

	private void start() {
		// setup() drives create, start, resume and visible, so the activity is fully up before any
		// typing.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	private static void idle() {
		// Posted work such as fragment transactions and list updates only runs here; an assertion
		// made before idling sees the old pane.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the toolbar's search field as a keyboard does. */
	private void type(String text) {
		EditText field = activity.findViewById(R.id.search_src_text);
		field.setText(text);
		// The caret goes after the last character, where a keyboard leaves it.
		field.setSelection(text.length());
		idle();
	}

	/** Lays the window out as a frame does. */
	private static void frame() {
		// Moves the clock 100 ms so delayed posts run and layout settles before positions are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The tap goes through the decor view at the view's centre in window coordinates, so
		// whatever lies on top there gets it; a view at x 40 and 200 px wide is hit at x 140.
		ArticleNavigationTest.tap(activity.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
		frame();
	}

	/** The text box is at least minDp wide and the view lies inside the window. */
	private void assertRoom(int id, int minDp) {
		View view = activity.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Dp are turned into pixels: 64 dp at density 2 needs at least 128 px.
		assertTrue(view.getWidth() >= minDp * activity.getResources().getDisplayMetrics().density);
		// Neither edge may stick out of the window.
		assertTrue(at[0] >= 0 && at[0] + view.getWidth() <= activity.getWindow().getDecorView().getWidth());
	}

	/** On home and results, the text box has room beside the title, switch and buttons. */
	private void fieldHasRoom(int minDp) {
		// Layout has to settle before the first width is measured.
		frame();
		assertRoom(R.id.search_src_text, minDp);
		EditText field = activity.findViewById(R.id.search_src_text);
		// The tap gives the field focus, so the key events below go to it.
		tap(field);
		for (int key : new int[] { KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_A }) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			// Each key gets a frame so the list and layout follow it before the next key.
			frame();
		}
		assertEquals("ca", field.getText().toString());
		assertEquals(Arrays.asList("café", "cat"), rows());
		assertRoom(R.id.search_src_text, minDp);
		// A minimum of 0 dp only checks that the switch lies inside the window.
		assertRoom(R.id.switchOfflineMode, 0);
		assertRoom(R.id.search_close_btn, 0);
		tap(activity.findViewById(R.id.search_close_btn));
		assertEquals("", field.getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theFieldHasRoomOnAPhoneWindow() {
		fieldHasRoom(64);
		// The qualifiers only reach an activity built afterwards, so start() runs again.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp");
		start();
		fieldHasRoom(96);
	}

	private Fragment details() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
	}

	private ListView list() {
		ViewGroup results = (ViewGroup) details().getView().findViewById(R.id.search_results);
		// The list is assumed to be the second child of the results view; another layout order
		// breaks this cast.
		return (ListView) results.getChildAt(1);
	}

	private List<String> rows() {
		ListView list = list();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView builds a fresh row, so every adapter position is read, not only
			// those on screen.
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.text);
			// A row without a text child must itself be a TextView, or the cast fails.
			rows.add(text != null ? text.getText().toString() : ((TextView) row).getText().toString());
		}
		return rows;
	}

	/** Typing lists the matches; after an article and back, a new word lists its own. */
	@Test
	public void typedPrefixListsTheHeadwordsAndATapOpensTheArticle() {
		type("ca");
		assertTrue(details() instanceof SearchResultsFragment);
		assertEquals(Arrays.asList("café", "cat"), rows());
		type("ho");
		assertEquals(Arrays.asList("horse", "house"), rows());

		ListView list = list();
		// Position and id 1 pick the second row, "house".
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		assertTrue(String.valueOf(details()), details() instanceof ArticlePagerFragment);

		// After going back, the next prefix must list its own matches, not the list from before
		// the article.
		activity.onBackPressed();
		idle();
		type("ca");
		assertEquals(Arrays.asList("café", "cat"), rows());
	}

	/** Enter opens the typed word; an emptied field goes back to the whole headword list. */
	@Test
	public void enterOpensTheWordAndAnEmptyFieldListsAllHeadwords() {
		type("ca");
		type("");
		// The emptied field lists exactly one row per headword, with no extra rows.
		assertEquals(DictionaryManager.getInstance(activity).getWordCount(), rows().size());

		type("cat");
		View field = activity.findViewById(R.id.search_src_text);
		// Enter is sent as both a down and an up event.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
		assertTrue(String.valueOf(details()), details() instanceof ArticlePagerFragment);
	}

	/** With a second dictionary and none chosen yet, the language switch goes to the second. */
	@Test
	public void theLanguageSwitchGoesToTheOtherDictionary() throws Exception {
		File second = new File(DictionaryManager.getInstance(activity).getCacheDirectory(), "sample2");
		// Files.copy fails if the target exists, so the finally block always deletes the copy.
		Files.copy(new File("src/main/assets/sample").toPath(), second.toPath());
		try {
			// The reset runs before start() so the activity built next is set up with both files
			// present.
			DownloadServiceTest.resetEngine();
			start();
			type("ca");
			tap(activity.findViewById(R.id.buttonSwitchlanguage));
			assertEquals("sample2", MSDictApp.getLastOpenDictionary(activity));
		} finally {
			second.delete();
			// Reset again after deleting, so later tests do not see a dictionary that is gone.
			DownloadServiceTest.resetEngine();
		}
	}

	/** With ad rows in the list (a build with a list ad key), the whole headword list still ends with its last word. */
	@Test
	public void theWholeListWithAdRowsEndsWithTheLastHeadword() {
		type("ca");
		// The flag is static and outlives this test, hence the finally block.
		SearchListAdapter.headersEnabled = true;
		try {
			type("");
			ListView list = list();
			// The last adapter position, which counts ad rows as well as headwords.
			View last = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
			DictionaryManager manager = DictionaryManager.getInstance(activity);
			assertEquals(manager.getHeadwordAt(manager.getWordCount() - 1), ((TextView) last.findViewById(R.id.text)).getText().toString());
		} finally {
			SearchListAdapter.headersEnabled = false;
		}
	}

	@Test
	public void missingWordShowsTheNoMatchesRow() {
		type("zzzq");
		SearchListAdapter adapter = (SearchListAdapter) list().getAdapter();
		assertEquals(1, adapter.getCount());
		// The single row has view type 5 and shows the no-match text.
		assertEquals(5, adapter.getItemViewType(0));
		assertEquals(Arrays.asList(activity.getString(R.string.search_no_matches)), rows());
	}
}
