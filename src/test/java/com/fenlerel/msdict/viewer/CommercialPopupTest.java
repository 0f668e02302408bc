package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;

import com.fenlerel.CommercialPopupManager;
import com.fenlerel.msdict.license.TrialManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * The popups MainActivity shows as articles open (getNextPopup through handlePopup) for a free
 * user with the shipped settings: none during the trial; once it is over the download prompt,
 * then the go-premium turn of the queue at its threshold of 10 articles, shown as the rate dialog
 * while rating is due (the package was installed days ago).
 */
@RunWith(RobolectricTestRunner.class)
public class CommercialPopupTest {

    private static final String RATE_TAG = "Rate Dialog Fragment";

    /** A fresh process: no licence state read, no prompt or rate dialog shown yet. */
    @Before
    @After
    public void freshProcess() throws Exception {
        setStatic(TrialManager.class, "instance", null);
        setStatic(RatingHelper.class, "dialogShown", false);
        CommercialPopupManager.downloadPromptShown = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void downloadThenQueuedPopupAtItsThresholdOnceTheTrialIsOver() throws Exception {
        Activity eula = StartRunner.launch();
        ((CheckBox) eula.findViewById(R.id.checkAccept)).performClick();
        ((Button) eula.findViewById(R.id.buttonAccept)).performClick();
        MainActivity main = (MainActivity) StartRunner.follow(eula);

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        main.onArticleOpened("article");
        StartRunner.idle();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        // The trial began as many days ago as it lasts
        TrialManager trial = TrialManager.getInstance();
        Field start = TrialManager.class.getDeclaredField("trialStartDay");
        start.setAccessible(true);
        start.setInt(trial, TrialManager.today() - main.getResources().getInteger(R.integer.product_trial_days));

        main.onArticleOpened("article");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.title_download_whole_dict), shadowOf(prompt).getTitle());

        for (int i = 0; i < 10; i++)
            main.onArticleOpened("article");
        StartRunner.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(RATE_TAG));
        main.onArticleOpened("article");
        StartRunner.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(RATE_TAG));
    }
}
