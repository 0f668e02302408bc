/*
 * Checks when the rate prompt is allowed: from three days after the recorded install day, only the
 * first recorded day counting, and never after the dialog has been shown, even across a fresh
 * process. The second test reuses CommercialPopupTest's helpers to reach the rate dialog by
 * swiping through articles.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.fenlerel.msdict.viewer.CommercialPopupTest.RATE_TAG;
import static com.fenlerel.msdict.viewer.CommercialPopupTest.mainScreen;
import static com.fenlerel.msdict.viewer.CommercialPopupTest.openFirstWord;
import static com.fenlerel.msdict.viewer.CommercialPopupTest.shown;
import static com.fenlerel.msdict.viewer.CommercialPopupTest.swipe;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import androidx.viewpager.widget.ViewPager;

import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.viewer.dialogs.InAppDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingHelperTest {

	@Test
	public void promptsFromThreeDaysAfterInstallUntilTheDialogIsShown() {
		Context context = RuntimeEnvironment.getApplication();
		// A separate preferences file keeps these recorded days apart from the app's own
		// preferences.
		SharedPreferences prefs = context.getSharedPreferences("rating-test", 0);
		DeviceInfo info = DeviceInfo.getDeviceInfo(context);

		RatingHelper.recordInstallDay(prefs, info.getToday() - 2);
		// Two days after install is too early.
		assertFalse(RatingHelper.shouldPromptRating(prefs, info));

		// Clearing lets a new first day be recorded.
		prefs.edit().clear().commit();
		RatingHelper.recordInstallDay(prefs, info.getToday() - 3);
		// Only the first recorded day counts.
		RatingHelper.recordInstallDay(prefs, info.getToday());
		assertTrue(RatingHelper.shouldPromptRating(prefs, info));

		RatingHelper.onRateDialogShown();
		// After the dialog is marked shown, the same preferences and day no longer prompt.
		assertFalse(RatingHelper.shouldPromptRating(prefs, info));
	}

	/** "Later" on the rate dialog, a restart: the next turn is the go-premium screen, the rate dialog never again. */
	@Test
	public void aShownRateDialogIsKeptOverARestart() throws Exception {
		// The instance serves only to call freshProcess.
		CommercialPopupTest process = new CommercialPopupTest();
		process.freshProcess();
		MainActivity main = mainScreen();
		// Ten swipes bring the rate dialog; its negative button is the one pressed.
		swipe(openFirstWord(main), 10);
		((AlertDialog) shown(main, RATE_TAG).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		main.finish();

		process.freshProcess();
		// The second start goes through StartRunner's launch and follow.
		main = (MainActivity) StartRunner.follow(StartRunner.launch());
		ViewPager pager = openFirstWord(main);
		// Nine swipes now bring the go-premium screen in its place, and ten more still show no
		// rate dialog.
		swipe(pager, 9);
		assertNull(shown(main, RATE_TAG));
		assertNotNull(shown(main, InAppDialogFragment.TAG));
		swipe(pager, 10);
		assertNull(shown(main, RATE_TAG));
	}
}
