/*
 * Checks the drawer's Contents screen against the sample dictionary's table of contents.
 * openContents resets TocFragment's static allLoaded flag, can record a store purchase of the
 * dictionary's product, starts MainActivity, taps entry 102 and checks the three top-level
 * sections. rows reads the text of each row by building that row's view from the adapter, and
 * click taps a row and drains the looper. Recorded purchases are cleared after each test.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlerel.billing.store.StoreBillingService;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer's Contents entry walks the sample's table of contents. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TocFragmentTest {
	/**
	 * Set by openContents or by the test itself; the helpers below read it.
	 */
	private MainActivity activity;

	/** Starts MainActivity and taps the drawer's Contents entry; a buyer has the dictionary's purchase in the store. */
	private void openContents(boolean buyer) {
		// The flag is static and outlives the activity, so it is reset before each new activity to
		// make the list load from scratch.
		TocFragment.allLoaded = false;
		if (buyer)
			StoreBillingService.setPurchase(DictionaryManager.getInstance(RuntimeEnvironment.getApplication()).getProductId(RuntimeEnvironment.getApplication()));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		activity.onItemClick(null, null, 0, 102L);
		idle();
		assertTrue(details() instanceof TocFragment);
		assertEquals(Arrays.asList("Animals", "Food", "Everyday words"), rows());
	}

	@After
	public void clearStore() {
		StoreBillingService.clearPurchases();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment details() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
	}

	private ListView list() {
		return (ListView) details().getView().findViewById(android.R.id.list);
	}

	private List<String> rows() {
		ListView list = list();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
		return rows;
	}

	private void click(int position) {
		ListView list = list();
		// The position also serves as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** The second tap on Contents comes before the first one's list has loaded. */
	@Test
	public void contentsTappedTwiceListsEachSectionOnce() {
		TocFragment.allLoaded = false;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		activity.onItemClick(null, null, 0, 102L);
		// Two taps with no idle between them, so the second comes before the first has loaded.
		activity.onItemClick(null, null, 0, 102L);
		idle();
		assertEquals(Arrays.asList("Animals", "Food", "Everyday words"), rows());
		// Three rows means the second load did not append the sections again.
		assertEquals(3, list().getCount());
	}

	@Test
	public void buyerWalksSectionsToAnArticleAndBackOthersGetThePopup() {
		// without a purchase a tap on a section brings the download prompt and the list stays;
		// this comes first, as the purchase restored below stays in force for the rest of the process
		openContents(false);
		// Row 1 is "Food".
		click(1);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(activity.getString(R.string.title_download_whole_dict), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(Arrays.asList("Animals", "Food", "Everyday words"), rows());

		// Builds a new activity with the purchase now recorded.
		openContents(true);
		click(1);
		assertTrue(details() instanceof TocFragment);
		// Food's ten entries, in the order the list shows them.
		assertEquals(Arrays.asList("apple", "banana", "bread", "café", "cheese", "egg", "lemon", "milk", "orange", "tea"), rows());

		// Back returns from the Food entries to the section list.
		activity.getOnBackPressedDispatcher().onBackPressed();
		idle();
		assertEquals(Arrays.asList("Animals", "Food", "Everyday words"), rows());

		// Animals first, then its entry at position 3, which must open the article "cat".
		click(0);
		click(3);
		assertTrue(String.valueOf(details()), details() instanceof ArticlePagerFragment);
		// The article title is read from the pager adapter's current page.
		assertEquals("cat", ((ArticleFragment) ((ArticlePagerFragment) details()).adapter.getCurrentFragment()).getArticleTitle());
	}
}
