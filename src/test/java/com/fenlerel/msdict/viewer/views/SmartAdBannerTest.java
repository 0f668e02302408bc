package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The bottom banner with the configured order admob-facebook: the first network's banner shows,
 * and when that network fails the next one's banner takes over.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartAdBannerTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
    }

    @After
    public void tearDown() {
        com.google.android.gms.ads.StandInNetwork.failLoads = false;
    }

    private SmartAdBanner startBanner() {
        SmartAdBanner banner = new SmartAdBanner(activity, null);
        banner.setBannerSizeChangedListener(() -> { });
        banner.start(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return banner;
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
        SmartAdBanner banner = startBanner();
        assertEquals(View.VISIBLE, child(banner, com.google.android.gms.ads.AdView.class).getVisibility());
        assertEquals(View.GONE, child(banner, com.facebook.ads.AdView.class).getVisibility());

        com.google.android.gms.ads.StandInNetwork.failLoads = true;
        banner = startBanner();
        assertEquals(View.GONE, child(banner, com.google.android.gms.ads.AdView.class).getVisibility());
        assertEquals(View.VISIBLE, child(banner, com.facebook.ads.AdView.class).getVisibility());
    }
}
