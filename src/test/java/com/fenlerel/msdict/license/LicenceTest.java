/*
 * Two checks that the app stays unactivated. The first starts a LicenseServerStandIn on the port
 * of the configured licence server URL, then runs an ActivationThread with a 13-digit key and
 * waits on a latch for its listener. It expects a non-zero result, no error and exactly one
 * request. The second writes a licence store file by hand, holding a record with a correct CRC-32.
 * LicenseStore must then read its serial yet report it unavailable, and a restarted TrialManager
 * must stay in trial.
 */
package com.fenlerel.msdict.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ProductInfoHolder;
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
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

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
			// Both callbacks count the latch down, so the test waits for whichever one the thread
			// calls.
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
			// await returns false if neither callback arrives within 20 seconds.
			assertTrue(done.await(20, TimeUnit.SECONDS));
			assertNull(error[0]);
			// Any non-zero code passes, since the key only has to be refused.
			assertTrue(result[0] != 0);
			assertEquals(1, server.getRequestCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void handMadeLicenceStoreLeavesTheAppInTrial() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertNull(LicenseStore.loadStored(context).first);

		// The app's product as TrialManager is given it at its start, and level 7
		DictionaryManager dman = DictionaryManager.getInstance(context);
		ProductInfoHolder.Dimensions dims = dman.getState();
		// Product and platform come from the manager's dimensions when it has them, otherwise from
		// getStatusCode and getSelectedCount.
		short product = (short) (dims != null ? dims.getProductId() : dman.getStatusCode());
		short platform = (short) (dims != null ? dims.getPlatformId() : dman.getSelectedCount());
		// One well-formed record for it in the store's region, in force by its flags, with a
		// CRC-32 of its fields: anyone can make such a record, so it must not activate the app
		ByteBuffer record = ByteBuffer.allocate(18);
		// The 18-byte record holds product, platform and level 7 as u16 values, then the store key
		// and 1 as u32 values, followed by a CRC-32 of the first 14 bytes.
		record.putShort(product).putShort(platform).putShort((short) 7).putInt(Codec.STORE_KEY).putInt(1);
		CRC32 crc = new CRC32();
		crc.update(record.array(), 0, 14);
		record.putInt((int) crc.getValue());
		File file = new File(StorageDirs.getDirs(context, false).get(0), ".msLicenseStore");
		// Store file layout: the serial, a record count of 1, product, platform, level, today's
		// day number, the record length 18, and then the record.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeUTF("store-serial");
		out.writeInt(1);
		out.writeShort(product);
		out.writeShort(platform);
		out.writeShort(7);
		out.writeInt(TrialManager.today());
		out.writeShort(18);
		out.write(record.array());
		out.close();

		LicenseStore store = new LicenseStore(context);
		store.setKeys(Codec.STORE_KEY, (short) 30);
		assertEquals("store-serial", store.getSerial());
		assertFalse(store.isAvailable());

		TrialManager trial = TrialManagerTest.restart(context);
		assertFalse(trial.isActivated());
		// The trial count is untouched and still equals dman.getMaxResults().
		assertEquals(dman.getMaxResults(), trial.getRemainingDays());
		// The file is removed only when every assertion above has passed.
		file.delete();
	}
}
