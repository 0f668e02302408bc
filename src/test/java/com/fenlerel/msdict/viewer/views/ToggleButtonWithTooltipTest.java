package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToggleButtonWithTooltipTest {

	/** A two-row button with its text from the layout: the down key moves focus to its second row. */
	@Test
	public void buttonWithTextFromTheLayoutTakesTheDownKey() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The text comes through the attribute set, as from a layout, rather than through setText.
		ToggleButtonWithTooltip button = new ToggleButtonWithTooltip(activity,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Copy").build());
		activity.setContentView(button);
		assertTrue(button.requestFocus());
		// A true result means the button consumed the down key.
		assertTrue(button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
	}
}
