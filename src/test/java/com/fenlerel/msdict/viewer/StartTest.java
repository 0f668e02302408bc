package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher shows the licence until it is accepted, then goes on to the home screen. */
    @Test
    public void launcherAcceptedGoesToHome() throws Exception {
        Activity eula = StartRunner.launch();
        assertTrue(eula instanceof EulaActivity);
        Button accept = eula.findViewById(R.id.buttonAccept);
        assertFalse(accept.isEnabled());

        ((CheckBox) eula.findViewById(R.id.checkAccept)).performClick();
        accept.performClick();
        Activity main = StartRunner.follow(eula);

        assertTrue(eula.isFinishing());
        assertTrue(main instanceof MainActivity);
        assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof HomeFragment);
    }
}
