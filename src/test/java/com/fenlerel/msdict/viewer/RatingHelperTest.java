package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.fenlerel.msdict.license.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingHelperTest {

	@Test
	public void promptsFromThreeDaysAfterInstallUntilTheDialogIsShown() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences("rating-test", 0);
		DeviceInfo info = DeviceInfo.getDeviceInfo(context);

		RatingHelper.recordInstallDay(prefs, info.getToday() - 2);
		assertFalse(RatingHelper.shouldPromptRating(prefs, info));

		prefs.edit().clear().commit();
		RatingHelper.recordInstallDay(prefs, info.getToday() - 3);
		// Only the first recorded day counts.
		RatingHelper.recordInstallDay(prefs, info.getToday());
		assertTrue(RatingHelper.shouldPromptRating(prefs, info));

		RatingHelper.onRateDialogShown();
		assertFalse(RatingHelper.shouldPromptRating(prefs, info));
	}
}
