package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer's Contents entry walks the sample's table of contents. */
@RunWith(RobolectricTestRunner.class)
public class TocFragmentTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		TocFragment.allLoaded = false;
		// a subscriber: the contents open for them (others get the commercial popup)
		MSDictApp.setSubscribed(true, RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment details() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
	}

	private ListView list() {
		return (ListView) details().getView().findViewById(android.R.id.list);
	}

	private List<String> rows() {
		ListView list = list();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
		return rows;
	}

	private void click(int position) {
		ListView list = list();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	@Test
	public void sectionsOpenTheirEntriesAndBackClimbsOneLevel() {
		activity.onItemClick(null, null, 0, 102L);
		idle();
		assertTrue(details() instanceof TocFragment);
		assertEquals(Arrays.asList("Animals", "Food", "Everyday words"), rows());

		click(1);
		assertTrue(details() instanceof TocFragment);
		assertEquals(Arrays.asList("apple", "banana", "bread", "café", "cheese", "egg", "lemon", "milk", "orange", "tea"), rows());

		activity.getOnBackPressedDispatcher().onBackPressed();
		idle();
		assertEquals(Arrays.asList("Animals", "Food", "Everyday words"), rows());

		click(0);
		click(3);
		assertTrue(String.valueOf(details()), details() instanceof ArticlePagerFragment);
	}
}
