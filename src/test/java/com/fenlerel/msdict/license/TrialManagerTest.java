/*
 * Checks that a fresh install starts an unactivated trial with its full length left, and that both
 * its serial and its remaining days survive an app restart. It then back-dates the stored trial
 * start and saves it, so that the next restart ends the trial. The state is written and read
 * through TrialManager's state file. Each restart clears the static singleton before calling init,
 * so init has to build a new instance.
 */
package com.fenlerel.msdict.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class TrialManagerTest {

	/** A new start of the app: TrialManager made again from its state file. */
	static TrialManager restart(Context context) throws Exception {
		// Clears the private static singleton by reflection; if it were not cleared, init could
		// hand back the instance already in memory rather than one read from the file.
		Field instance = TrialManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The app loads its dictionaries before it starts TrialManager
		DictionaryManager.getInstance(context).loadDictionaryAt(0, null);
		TrialManager.init(context);
		return TrialManager.getInstance();
	}

	@Before
	public void freshInstall() throws Exception {
		restart(RuntimeEnvironment.getApplication());
	}

	@Test
	public void freshInstallIsInTrialThatSurvivesARestartAndEndsByItsState() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The test takes the expected trial length from this value and requires it to be positive,
		// so a zero-length trial fails here first.
		int trialDays = DictionaryManager.getInstance(context).getMaxResults();
		assertTrue(trialDays > 0);

		TrialManager trial = TrialManager.getInstance();
		assertNotNull(trial);
		assertFalse(trial.isActivated());
		assertEquals(trialDays, trial.getRemainingDays());
		assertFalse(trial.isTrialOver());
		String serial = trial.getSerial();

		trial = restart(context);
		assertEquals(serial, trial.getSerial());
		assertEquals(trialDays, trial.getRemainingDays());

		// The state file says the trial began trialDays days ago
		Field start = TrialManager.class.getDeclaredField("trialStartDay");
		start.setAccessible(true);
		// The start day is set to exactly trialDays before today. With 7 trial days, the start
		// becomes today − 7, so the remaining days work out to 0.
		start.setInt(trial, TrialManager.today() - trialDays);
		Method save = TrialManager.class.getDeclaredMethod("saveState", Context.class);
		save.setAccessible(true);
		// saveState is private, so it is called by reflection; without the save, the next restart
		// would read the old start day and the trial would not end.
		save.invoke(trial, context);

		trial = restart(context);
		assertEquals(serial, trial.getSerial());
		// The serial is unchanged after the back-dated restart, so only the day count makes the
		// trial end.
		assertEquals(0, trial.getRemainingDays());
		assertTrue(trial.isTrialOver());
	}
}
