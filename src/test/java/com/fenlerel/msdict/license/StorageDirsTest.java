/*
 * Checks that StorageDirs.getDirs, called with false, returns exactly the primary shared storage
 * path while that storage is mounted and returns an empty list once it is unmounted.
 */
package com.fenlerel.msdict.license;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StorageDirsTest {

	@Test
	public void primarySharedStorageOnlyWhileMounted() {
		Context context = RuntimeEnvironment.getApplication();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Collections.singletonList(Environment.getExternalStorageDirectory().getAbsolutePath()),
				StorageDirs.getDirs(context, false));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The same context gives no directories after the state changes, so getDirs reads the
		// mount state on each call.
		assertEquals(0, StorageDirs.getDirs(context, false).size());
	}
}
