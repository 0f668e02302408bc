/*
 * Exercises article reading through a running MainActivity. One test opens the article "cat" and
 * taps its "kitten" link three times. The first tap gives the download prompt and then the upgrade
 * offer, the second, with three trial days left, starts the download service, and the third, in an
 * unlocked edition, opens the linked article, checks the recent list and goes back. The other test
 * opens the article at an index, swipes to the next one, and checks the font-size popup, copy-all
 * and share. Both tests rely on the process-wide reset that CommercialPopupTest.freshProcess
 * performs before and after each test.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.viewer.dialogs.InAppDialogFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.ArticleViewProbe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;

/** Reading through MainActivity: a sample word's article, its cross-reference, the recent list, and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleNavigationTest {

	/**
	 * Five steps of 50 ms move the looper clock on 250 ms in total, running any delayed tasks that
	 * fall due within that time.
	 */
	private static void settle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/**
	 * Asserts that the details pane holds the article pager and returns the pager adapter's
	 * current page; the cast fails if that page is not an ArticleFragment.
	 */
	private static ArticleFragment shownArticle(MainActivity activity) {
		Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
		assertTrue(pane instanceof ArticlePagerFragment);
		return (ArticleFragment) ((ArticlePagerFragment) pane).adapter.getCurrentFragment();
	}

	/**
	 * Sends a down event and an up event at the same point, with the up 50 ms later in event time.
	 * The events are recycled only after both have been dispatched.
	 */
	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/**
	 * Returns AppConfig's private static Properties object itself, read by reflection, so
	 * setProperty on it changes the configuration seen by the running code. A reflection failure
	 * is rethrown as an AssertionError so that the test fails.
	 */
	static Properties settings() {
		try {
			Field field = AppConfig.class.getDeclaredField("settings");
			field.setAccessible(true);
			return (Properties) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A fresh process with the shipped settings: a new trial user, no purchase. */
	@Before
	@After
	public void freshProcess() throws Exception {
		// The reset clears the TrialManager singleton, the download-prompt flag and the purchases,
		// and reloads AppConfig. Because it also runs after each test, the edition set at the end
		// of the first test does not reach the tests that follow.
		new CommercialPopupTest().freshProcess();
	}

	@Test
	public void crossReferenceOpensItsArticleAndBackReturns() throws Exception {
		// Storage is marked mounted before resetEngine, so the engine lists the dictionaries for
		// that storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DownloadServiceTest.resetEngine();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		String key = DictionaryManager.getInstance(activity).getCurrentDictionaryKey();

		// The article is opened through the dictionary key with an "open" query naming the word
		// "cat".
		activity.showSingleArticle(key + "?open&txt=cat");
		settle();
		ArticleFragment cat = shownArticle(activity);
		assertEquals("cat", cat.getArticleTitle());
		ArticleView catView = (ArticleView) cat.getView().findViewById(R.id.article);
		assertTrue(catView.getText().contains("A small animal with soft fur"));

		// Screen coordinates of the centre of the text "kitten" in the article view; null would
		// mean the link text was not found.
		float[] link = ArticleViewProbe.centreOf(catView, "kitten");
		assertNotNull(link);
		// The shipped build is not an unlocked one: a link brings the download prompt instead.
		// A new trial user's Download brings the upgrade offer; in the trial's last days it downloads.
		tap(catView, link[0], link[1]);
		settle();
		// The tap does not navigate: "cat" stays shown while the prompt dialog opens.
		assertEquals("cat", shownArticle(activity).getArticleTitle());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.title_download_whole_dict), shadowOf(prompt).getTitle());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Accepting the prompt as a new trial user brings the in-app offer, found by its fragment
		// tag.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(InAppDialogFragment.TAG));
		// The trial is moved to its last three days, so the same accept now starts the download.
		CommercialPopupTest.trialDaysLeft(activity, 3);
		tap(catView, link[0], link[1]);
		settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The download is requested as a started service with the START action.
		assertEquals("com.fenlerel.msdict.START", shadowOf(activity.getApplication()).getNextStartedService().getAction());

		// In an unlocked build the link opens its article
		settings().setProperty("edition", "free-market-unlocked");
		tap(catView, link[0], link[1]);
		settle();
		ArticleFragment kitten = shownArticle(activity);
		assertEquals("kitten", kitten.getArticleTitle());
		assertTrue(((ArticleView) kitten.getView().findViewById(R.id.article)).getText().contains("A young cat."));
		// each article read goes to the top of the recent list
		assertTrue(WordListProvider.load(activity).get(0).getDisplayText().startsWith("kitten"));
		assertTrue(WordListProvider.load(activity).get(1).getDisplayText().startsWith("cat"));

		activity.onBackPressed();
		settle();
		// Back returns the pager to the earlier article, not to the screen before it.
		assertEquals("cat", shownArticle(activity).getArticleTitle());
	}

	@Test
	public void swipeFontSizeCopyAndShareInThePager() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		// Index 8 of the current dictionary is expected to be "cat", and the page after it
		// "cheese".
		activity.showArticleAtIndex(8, DictionaryManager.getInstance(activity).getCurrentDictionaryKey());
		settle();
		assertEquals("cat", shownArticle(activity).getArticleTitle());
		ViewPager pager = activity.findViewById(R.id.pagerArticle);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		settle();
		ArticleFragment cheese = shownArticle(activity);
		assertEquals("cheese", cheese.getArticleTitle());

		ArticleView view = (ArticleView) cheese.getView().findViewById(R.id.article);
		// The document height is recorded before the font change so the growth can be compared.
		int height = view.getDocumentHeightInPixels();
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuFontSize, 0);
		settle();
		ArticlePagerFragment pagerFragment = (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
		((SeekBar) pagerFragment.fontSizePopup.getContentView().findViewById(R.id.fontSizeBar)).setProgress(6);
		settle();
		assertTrue(view.getDocumentHeightInPixels() > height);
		assertEquals("6", PreferenceManager.getDefaultSharedPreferences(activity).getString("TextSize", null));

		// long press opens the action mode; its "copy all" puts the article on the clipboard
		view.performLongClick();
		settle();
		// The copy-all action is called on the fragment directly once the long press has run.
		cheese.onContextAction(R.id.copy_all);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("A food made from milk."));

		activity.findViewById(R.id.fabShare).performClick();
		// The started activity's intent carries the send intent in its EXTRA_INTENT extra, which
		// is the one read here.
		Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("cheese"));
	}
}
