package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.fenlerel.billing.store.StoreBillingService;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.EulaActivity;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The bottom banner of the main screen with the configured order admob-facebook, for a user who
 * has accepted the licence: the first network's banner shows, when that network fails the next
 * one's banner takes over, and a user with a store purchase sees no banner.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartAdBannerTest {

    /** Each test is a fresh start of the app: no licence state read yet. */
    @Before
    public void coldStart() throws Exception {
        // The singleton is cleared by reflection so that licence state read in one test does not
        // carry into the next.
        Field instance = TrialManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Static switches outlive a test, so they are reset here before the next one.
        com.google.android.gms.ads.StandInNetwork.failLoads = false;
        StoreBillingService.clearPurchases();
    }

    /** Accepts the licence as a user does, then opens the main screen; returns its banner. */
    private SmartAdBanner startMainScreen() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        // The licence is accepted on the EULA screen before the main screen is started.
        Activity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        ((CheckBox) eula.findViewById(R.id.checkAccept)).performClick();
        ((Button) eula.findViewById(R.id.buttonAccept)).performClick();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ad answers are posted to the main looper, so it is run until idle before the banner is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.smartAdBanner);
    }

    private View child(SmartAdBanner banner, Class<?> type) {
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (type.isInstance(banner.getChildAt(i)))
                return banner.getChildAt(i);
        }
        throw new AssertionError("no " + type.getName());
    }

    @Test
    public void firstNetworkShowsAndNextTakesOverWhenItFails() {
        SmartAdBanner banner = startMainScreen();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, child(banner, com.google.android.gms.ads.AdView.class).getVisibility());
        assertEquals(View.GONE, child(banner, com.facebook.ads.AdView.class).getVisibility());

        // The switch is set before a fresh main screen is started, so that screen's loads fail.
        com.google.android.gms.ads.StandInNetwork.failLoads = true;
        banner = startMainScreen();
        assertEquals(View.GONE, child(banner, com.google.android.gms.ads.AdView.class).getVisibility());
        assertEquals(View.VISIBLE, child(banner, com.facebook.ads.AdView.class).getVisibility());
    }

    @Test
    public void premiumUserSeesNoBanner() {
        // Owning the product that the dictionary manager names is what makes the user premium
        // here.
        StoreBillingService.setPurchase(DictionaryManager.getInstance(RuntimeEnvironment.getApplication())
                .getProductId(RuntimeEnvironment.getApplication()));
        assertEquals(View.GONE, startMainScreen().getVisibility());
    }
}
