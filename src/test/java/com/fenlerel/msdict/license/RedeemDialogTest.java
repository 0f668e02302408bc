/*
 * Drives RedeemDialog inside a Host activity against a LicenseServerStandIn. A 5-digit code leaves
 * the positive button disabled and sends nothing. A 13-digit code is accepted by the dialog, sent
 * once, and refused by the server, and Host receives that as onRegistrationResult(false).
 * Afterwards a restarted trial is unchanged: not activated, with the same remaining days and no
 * stored key.
 */
package com.fenlerel.msdict.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.stubs.LicenseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class RedeemDialogTest {

	public static class Host extends FragmentActivity implements RegistrationRequest.ActivityProvider {
		/**
		 * Stays null until the registration reports back; the test polls it.
		 */
		Boolean result;

		@Override
		public Activity getHostActivity() {
			return this;
		}

		@Override
		public void onRegistrationResult(boolean success) {
			result = success;
		}
	}

	@Test
	public void keyOfWrongFormIsRefusedByTheDialogAndAWellFormedOneByTheServer() throws Exception {
		TrialManager trial = TrialManagerTest.restart(RuntimeEnvironment.getApplication());
		int remainingDays = trial.getRemainingDays();
		LicenseServerStandIn server = new LicenseServerStandIn(
				new URL(AppConfig.getString("licence_server_url")).getPort());
		server.start();
		try {
			Host host = Robolectric.setupActivity(Host.class);
			RedeemDialog redeem = new RedeemDialog();
			redeem.show(host.getSupportFragmentManager(), "RedeemDialog");
			// Runs the pending main-looper work, so the dialog exists before getDialog is read.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) redeem.getDialog();
			EditText input = dialog.findViewById(R.id.text_input_edit);

			input.setText("12345");
			assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
			// Calls onClick directly, past the disabled button, to check that the dialog itself
			// turns down the short code.
			redeem.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			assertFalse(redeem.isCodeAccepted());
			assertEquals(0, server.getRequestCount());

			input.setText("1234567890123");
			assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(redeem.isCodeAccepted());
			// The result comes back asynchronously, so the loop idles the main looper every 50 ms
			// to let posted work run, for up to 20 seconds.
			long end = System.currentTimeMillis() + 20000;
			while (host.result == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(Boolean.FALSE, host.result);
			assertEquals(1, server.getRequestCount());
		} finally {
			server.stop();
		}
		assertFalse(trial.isActivated());
		assertEquals(remainingDays, trial.getRemainingDays());
		// No key resource is stored, because the server refused the key.
		assertNull(TrialManagerTest.restart(RuntimeEnvironment.getApplication()).readKeyResource());
	}
}
