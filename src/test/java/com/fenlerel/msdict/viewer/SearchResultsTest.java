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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Typing in the toolbar's search field lists the sample's headwords; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the toolbar's search field as a keyboard does. */
	private void type(String text) {
		EditText field = activity.findViewById(R.id.search_src_text);
		field.setText(text);
		field.setSelection(text.length());
		idle();
	}

	private Fragment details() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
	}

	private ListView list() {
		ViewGroup results = (ViewGroup) details().getView().findViewById(R.id.search_results);
		return (ListView) results.getChildAt(1);
	}

	private List<String> rows() {
		ListView list = list();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.text);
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
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		assertTrue(String.valueOf(details()), details() instanceof ArticlePagerFragment);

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
		assertEquals(DictionaryManager.getInstance(activity).getVersion(), rows().size());

		type("cat");
		View field = activity.findViewById(R.id.search_src_text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
		assertTrue(String.valueOf(details()), details() instanceof ArticlePagerFragment);
	}

	@Test
	public void missingWordShowsTheNoMatchesRow() {
		type("zzzq");
		SearchListAdapter adapter = (SearchListAdapter) list().getAdapter();
		assertEquals(1, adapter.getCount());
		assertEquals(5, adapter.getItemViewType(0));
		assertEquals(Arrays.asList(activity.getString(R.string.search_no_matches)), rows());
	}
}
