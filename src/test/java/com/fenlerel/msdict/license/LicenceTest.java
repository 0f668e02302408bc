package com.fenlerel.msdict.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.fenlerel.config.AppConfig;
import com.fenlerel.stubs.LicenseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	@Test
	public void wellFormedKeyIsRefusedByTheLicenceServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		URL url = new URL(AppConfig.getString("licence_server_url"));
		assertEquals("127.0.0.1", url.getHost());
		LicenseServerStandIn server = new LicenseServerStandIn(url.getPort());
		server.start();
		try {
			final int[] result = { 0 };
			final Throwable[] error = { null };
			final CountDownLatch done = new CountDownLatch(1);
			// 13 digits: the form a registration key has
			String key = "1234567890123";
			new ActivationThread(context, new ResultListener() {
				@Override
				public void onResult(int rc) {
					result[0] = rc;
					done.countDown();
				}

				@Override
				public void onError(Throwable t) {
					error[0] = t;
					done.countDown();
				}
			}, key, null, "serial", 1, 2, false).start();
			assertTrue(done.await(20, TimeUnit.SECONDS));
			assertNull(error[0]);
			assertTrue(result[0] != 0);
			assertEquals(1, server.getRequestCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void licenceStoreNeedsItsFileAndRefusesADamagedRecord() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LicenseStore store = new LicenseStore(context);
		store.setKeys(Codec.STORE_KEY, (short) 30);
		assertFalse(store.isAvailable());
		assertNull(LicenseStore.loadStored(context).first);

		// A store file with one record for product 5, variant 2, level 1 in the store's region,
		// in force by its flags, whose checksum does not match
		File file = new File(StorageDirs.getDirs(context, false).get(0), ".msLicenseStore");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeUTF("store-serial");
		out.writeInt(1);
		out.writeShort(5);
		out.writeShort(2);
		out.writeShort(1);
		out.writeInt((int) (System.currentTimeMillis() / 86400000L));
		out.writeShort(18);
		out.writeShort(5);
		out.writeShort(2);
		out.writeShort(1);
		out.writeInt(Codec.STORE_KEY);
		out.writeInt(1);
		out.writeInt(0);
		out.close();

		store.setKeys(Codec.STORE_KEY, (short) 30);
		assertTrue(store.isAvailable());
		assertEquals("store-serial", store.getSerial());
		assertEquals("store-serial", LicenseStore.loadStored(context).first);
		store.selectEntry((short) 5, (short) 2, (short) 1);
		store.verifyKey();
		assertFalse(store.isVerified());
	}
}
