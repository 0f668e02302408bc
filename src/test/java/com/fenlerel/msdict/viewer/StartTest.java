/*
 * Checks the navigation at launch. The first test uses StartRunner to resolve and start the
 * launcher activity, accepts the licence, and follows to MainActivity on its home screen. The
 * second walks every row of the drawer list, taps each one with the drawer open, and checks by the
 * entry's id that the expected fragment, dialog or started intent appears. It then checks that the
 * ids were tapped in a fixed order.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.dialogs.InAppDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher shows the licence until it is accepted, then goes on to the home screen. */
    @Test
    public void launcherAcceptedGoesToHome() throws Exception {
        Activity eula = StartRunner.launch();
        assertTrue(eula instanceof EulaActivity);
        Button accept = eula.findViewById(R.id.buttonAccept);
        // Accept stays disabled until the checkbox is ticked.
        assertFalse(accept.isEnabled());

        ((CheckBox) eula.findViewById(R.id.checkAccept)).performClick();
        accept.performClick();
        Activity main = StartRunner.follow(eula);

        // The licence screen finishes itself once it has started the main screen.
        assertTrue(eula.isFinishing());
        assertTrue(main instanceof MainActivity);
        assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof HomeFragment);
    }

    /** Each drawer entry, tapped in the open drawer, opens its screen. */
    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        List<Integer> tapped = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            // Rows whose id is 0 are neither tapped nor recorded.
            int id = ((DrawerEntry) drawer.getItemAtPosition(i)).getId();
            if (id == 0)
                continue;
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            // performItemClick needs a row view; a freshly built one from the adapter is enough,
            // passed with the adapter's item id.
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getItemIdAtPosition(i));
            shadowOf(Looper.getMainLooper()).idle();
            Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            // Taken on every pass so that one entry's start cannot leak into the next; only
            // entries 402 and 502 read it.
            Intent started = shadowOf(main).getNextStartedActivity();
            switch (id) {
                // Entry 104 shows a dialog fragment rather than a details-pane screen, so every
                // fragment in the manager is searched.
                case 104: assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof InAppDialogFragment)); break;
                case 100: assertTrue(details instanceof HomeFragment); break;
                case 101: assertTrue(details instanceof SearchResultsFragment); break;
                case 102: assertTrue(details instanceof TocFragment); break;
                case 202: assertTrue(details instanceof BookmarksFragment); break;
                case 201: assertTrue(details instanceof RecentFragment); break;
                case 301: assertTrue(details instanceof WordOfDayFragment); break;
                case 402: assertEquals(Intent.ACTION_CHOOSER, started.getAction()); break;
                case 501: assertTrue(details instanceof SettingsFragment); break;
                case 502: assertEquals(Intent.ACTION_VIEW, started.getAction()); break;
                case 503: assertTrue(details instanceof AboutDictionaryFragment); break;
            }
            tapped.add(id);
        }
        // Pins both which non-zero ids the drawer has and their order; an id the switch does not
        // know goes unchecked there but still fails this comparison.
        assertEquals(Arrays.asList(104, 100, 101, 102, 202, 201, 301, 402, 501, 502, 503), tapped);
    }
}
