/*
 * Drives the word-of-the-day notification end to end against a running MainActivity. Setting a
 * time through WotdManager schedules a JobScheduler job whose id is the PromoType ordinal. The
 * test then rebuilds the intent that job would deliver and passes it straight to
 * Notificator.onReceive. It reads the posted notification from the NotificationManager shadow and
 * replays its tap intent into the activity to check which fragment opens. It also fires the trial
 * notice by hand and checks that the "off" setting cancels the pending job.
 */
package com.fenlerel.msdict.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.WordOfDayFragment;
import com.fenlerel.msdict.viewer.WotdManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** The word-of-the-day notification with the sample dictionary, from Settings' time to its tap. */
@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {

	/**
	 * A single idle can run tasks that post further tasks, so the main looper is drained twenty
	 * times in a row; twenty is only a fixed bound on those rounds.
	 */
	private static void idle() {
		for (int i = 0; i < 20; i++)
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wordOfTheDayIsScheduledPostedOpenedAndTurnedOff() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		idle();
		JobScheduler jobs = activity.getSystemService(JobScheduler.class);
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);

		// Settings stores 9:30; the next one is due at 9:30 (tomorrow's, on the day of install).
		WotdManager.getInstance(activity).setTime("9:30");
		// The job is looked up by the ordinal of PromoType.WOTD, which is the id the schedule is
		// checked under.
		JobInfo job = jobs.getPendingJob(Notificator.PromoType.WOTD.ordinal());
		assertNotNull(job);
		Calendar due = Calendar.getInstance();
		// The due moment is rebuilt as now plus the job's minimum latency, so the hour and minute
		// checks hold only if that latency lands on 9:30 local time.
		due.setTimeInMillis(System.currentTimeMillis() + job.getMinLatencyMillis());
		assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, due.get(Calendar.MINUTE));

		// The job fires: the notification shows today's word and its tap opens that word.
		Intent fired = new Intent(activity, Notificator.class).setAction(job.getExtras().getString("ACTION"))
				.putExtra("INSTALL_DAY", job.getExtras().getInt("INSTALL_DAY"));
		// onReceive is called directly with an intent built from the job's ACTION and INSTALL_DAY
		// extras, so this step does not depend on the job actually running.
		new Notificator().onReceive(activity, fired);
		idle();
		// The notification is found by the tag and id 1 that the assertion expects.
		Notification posted = shadowOf(notifications).getNotification("com.fenlerel.msdict.intent.action.WOTD", 1);
		assertNotNull(posted);
		// The expected word is the current dictionary's headword at index 0.
		String word = DictionaryManager.getInstance(activity).getHeadwordAt(0);
		assertEquals(word, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The shadow gives back the intent saved inside the notification's PendingIntent, which is
		// what a tap would deliver.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// Delivering the tap intent to the running activity through newIntent stands for the
		// user's tap on the notification.
		controller.newIntent(tap);
		idle();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
		// The message passed in is the fragment's string form, so a failure shows which fragment
		// was in the pane.
		assertTrue(String.valueOf(shown), shown instanceof WordOfDayFragment);
		assertEquals(word, ((WordOfDayFragment) shown).getArticleTitle());

		// The 7-day trial has no notice due today or tomorrow; fired, its first notice shows.
		assertNull(jobs.getPendingJob(Notificator.PromoType.Trial.ordinal()));
		// The "Trial" action is sent directly because no trial job is pending to take from the
		// scheduler.
		new Notificator().onReceive(activity, new Intent(activity, Notificator.class).setAction("Trial"));
		// The trial notice is looked up under the tag and id 4 that the assertion expects.
		Notification trial = shadowOf(notifications).getNotification("com.fenlerel.msdict.intent.action.BUY", 4);
		assertEquals(activity.getString(R.string.msg_trial_notification1_title),
				trial.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Turning it off in Settings cancels the pending one.
		WotdManager.getInstance(activity).setTime("off");
		// The "off" setting must leave no pending job under the WOTD ordinal.
		assertNull(jobs.getPendingJob(Notificator.PromoType.WOTD.ordinal()));
	}
}
