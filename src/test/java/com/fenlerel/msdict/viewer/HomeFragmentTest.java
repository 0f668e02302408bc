/*
 * Exercises the home screen inside MainActivity on the sample dictionary: word-of-the-day stepping
 * and its article, the card buttons, the recent-words card and the timed promo card. The tests
 * reach each screen by drawer ids, taps or started intents, and check the result through the
 * details pane, fragment tags or recorded intents. idle drains the main looper twenty times, not
 * once, so chained posted work has settled before any assertion.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.dialogs.InAppDialogFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The home screen's word of the day from the sample dictionary, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	/**
	 * Twenty drains in a row give work posted by earlier tasks more passes to run.
	 */
	private static void idle() {
		for (int i = 0; i < 20; i++)
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wordOfTheDayChangesWithTheDayAndOpensItsArticle() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		idle();
		Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
		// The fragment's string is the failure message.
		assertTrue(String.valueOf(home), home instanceof HomeFragment);

		DictionaryManager manager = DictionaryManager.getInstance(activity);
		TextView title = activity.findViewById(R.id.textWotdTitle);
		// The first day the list is used shows its first headword, the day before its last one.
		assertEquals(manager.getHeadwordAt(0), title.getText().toString());

		// From index 0 the left arrow wraps around to the last headword, getWordCount() - 1.
		activity.findViewById(R.id.imageWotdLeft).performClick();
		idle();
		String yesterday = manager.getHeadwordAt(manager.getWordCount() - 1);
		assertEquals(yesterday, title.getText().toString());
		// After stepping back, the right arrow is enabled.
		assertTrue(activity.findViewById(R.id.imageWotdRight).isEnabled());

		// Tapping the title replaces the pane with a WordOfDayFragment for that headword.
		title.performClick();
		idle();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
		assertTrue(String.valueOf(shown), shown instanceof WordOfDayFragment);
		assertEquals(yesterday, ((WordOfDayFragment) shown).getArticleTitle());
		// its star keeps that article among the favourites
		BookmarkStore.getBookmarks(activity).clearChildren();
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuFavorites, 0);
		// Favourites are cleared just before, so isFavorite turns true only through the toolbar
		// star.
		assertTrue(((WordOfDayFragment) shown).isFavorite());
	}

	@Test
	public void cardButtonsOpenTheirScreensAndTheRecentCardListsOpenedWords() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		String dictionary = DictionaryManager.getInstance(activity).getDictionaries()[0].getEngine();
		// Cat is opened before dog, so the recent card lists dog at 0 and cat at 1.
		for (String word : new String[] {"cat", "dog"}) {
			activity.showSingleArticle(dictionary + "?open&txt=" + word);
			idle();
		}
		// Drawer id 100 is used to bring back the screen holding the cards before each card is
		// tried.
		activity.onItemClick(null, null, 0, 100);
		idle();
		ViewGroup recent = activity.findViewById(R.id.linearRecentWords);
		assertTrue(((TextView) recent.getChildAt(0)).getText().toString().startsWith("dog"));
		assertTrue(((TextView) recent.getChildAt(1)).getText().toString().startsWith("cat"));
		// Tapping the cat row opens its article as the pager's current page.
		recent.getChildAt(1).performClick();
		idle();
		ArticlePagerFragment pager = (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
		assertEquals("cat", ((ArticleFragment) pager.adapter.getCurrentFragment()).getArticleTitle());

		// The earlier tap replaced the pane, so the cards screen is opened again before each next
		// card.
		activity.onItemClick(null, null, 0, 100);
		idle();
		activity.findViewById(R.id.textRecentSeeAll).performClick();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof RecentFragment);

		activity.onItemClick(null, null, 0, 100);
		idle();
		activity.findViewById(R.id.cardTranslator).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://details?id="));

		activity.findViewById(R.id.cardLookup).performClick();
		idle();
		// The lookup card and the no-ads card each add a dialog fragment under their own tag.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(LookupHelpDialog.TAG) != null);

		activity.findViewById(R.id.cardNoAds).performClick();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(InAppDialogFragment.TAG) != null);

		// the settings turn the rate card on: it shows and brings the rate dialog
		View rate = activity.findViewById(R.id.cardRate);
		assertEquals(View.VISIBLE, rate.getVisibility());
		// A tap on the rate card adds the fragment tagged RATE_TAG.
		rate.performClick();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(CommercialPopupTest.RATE_TAG) != null);
	}

	/**
	 * The home screen's promo card starts with the offline card and, once its 10 s have run out,
	 * shows the next one of the order offline-ads-trial-audio on the next resume (the app reads the
	 * wall clock, so the test moves the stored expiry).
	 */
	@Test
	public void promoCardRotatesAfterTenSeconds() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		TextView title = controller.get().findViewById(R.id.cardPremium).findViewById(R.id.textPremiumTitle);
		// The first card shown is the offline-dictionary one.
		assertEquals(controller.get().getString(R.string.card_offline_dictionary_title), title.getText().toString());

		// The expiry is set one millisecond in the past, and commit() writes it before the resume
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
				.putLong("next-premium-card-time", System.currentTimeMillis() - 1).commit();
		// A pause and resume is enough to rotate to the remove-ads card.
		controller.pause().resume();
		idle();
		assertEquals(controller.get().getString(R.string.card_remove_ads_title), title.getText().toString());
	}
}
