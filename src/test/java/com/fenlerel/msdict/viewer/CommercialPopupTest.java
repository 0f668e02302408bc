package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.fenlerel.CommercialPopupManager;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Properties;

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
        AppConfig.load(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Accepts the licence as a user does and returns the main screen. */
    private static MainActivity mainScreen() throws Exception {
        Activity eula = StartRunner.launch();
        ((CheckBox) eula.findViewById(R.id.checkAccept)).performClick();
        ((Button) eula.findViewById(R.id.buttonAccept)).performClick();
        return (MainActivity) StartRunner.follow(eula);
    }

    /** The trial began as many days ago as it lasts. */
    private static void endTrial(MainActivity main) throws Exception {
        Field start = TrialManager.class.getDeclaredField("trialStartDay");
        start.setAccessible(true);
        start.setInt(TrialManager.getInstance(), TrialManager.today() - main.getResources().getInteger(R.integer.product_trial_days));
    }

    @Test
    public void downloadThenQueuedPopupAtItsThresholdOnceTheTrialIsOver() throws Exception {
        MainActivity main = mainScreen();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        main.onArticleOpened("article");
        StartRunner.idle();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        endTrial(main);

        main.showSingleArticle(DictionaryManager.getInstance(main).getDictionaries()[0].getEngine() + "?open&txt=cat");
        StartRunner.idle();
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

    /**
     * With interstitial_for_premium set (and no rate prompt), the go-premium turn of the queue shows
     * the preloaded interstitial instead; its closing brings tap-to-translate (off here) in line,
     * which stops the service.
     */
    @Test
    public void interstitialShowsAtTheGoPremiumTurn() throws Exception {
        MainActivity main = mainScreen();
        Field field = AppConfig.class.getDeclaredField("settings");
        field.setAccessible(true);
        Properties settings = (Properties) field.get(null);
        settings.setProperty("interstitial_for_premium", "true");
        settings.setProperty("rate_enabled", "false");
        endTrial(main);
        CommercialPopupManager.downloadPromptShown = true;

        for (int i = 0; i < 10; i++)
            main.onArticleOpened("article");
        StartRunner.idle();
        while (shadowOf(main.getApplication()).getNextStoppedService() != null);
        main.onArticleOpened("article");
        StartRunner.idle();
        Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
        assertEquals("com.fenlerel.msdict.intent.action.TTT_START", stopped.getAction());
    }
}
