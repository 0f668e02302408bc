package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenlerel.CommercialPopupManager;
import com.fenlerel.billing.store.StoreBillingService;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.dialogs.InAppDialogFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;

/**
 * The popups that come as a user reads articles (the Dictionary list, then the pager), with the
 * shipped settings: the free edition queues the go-premium turn at every 10th article after the
 * last popup; the first turn is the rate dialog while rating is due (the package was installed
 * days ago); a premium user gets none.
 */
@RunWith(RobolectricTestRunner.class)
public class CommercialPopupTest {

    static final String RATE_TAG = "Rate Dialog Fragment";

    /** A fresh process: no licence state read, no prompt or rate dialog shown yet, no purchase. */
    @Before
    @After
    public void freshProcess() throws Exception {
        // Each line undoes state a test can leave behind: the licence singleton, the prompt flag,
        // purchases, and changed settings.
        setStatic(TrialManager.class, "instance", null);
        CommercialPopupManager.downloadPromptShown = false;
        StoreBillingService.clearPurchases();
        AppConfig.load(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void settle() {
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Sets the trial going so that this many of its days are left. */
    static void trialDaysLeft(Context context, int days) throws Exception {
        Field start = TrialManager.class.getDeclaredField("trialStartDay");
        start.setAccessible(true);
        // Start = today - trial length + days; with a 7-day trial and days 3, it began 4 days ago
        // and 3 remain. Only the in-memory instance changes; nothing is saved.
        start.setInt(TrialManager.getInstance(), TrialManager.today() - context.getResources().getInteger(R.integer.product_trial_days) + days);
    }

    /** Accepts the licence as a user does and returns the main screen. */
    static MainActivity mainScreen() throws Exception {
        // Starts from the launcher screen, where the licence must be accepted before the main
        // screen opens.
        Activity eula = StartRunner.launch();
        ((CheckBox) eula.findViewById(R.id.checkAccept)).performClick();
        ((Button) eula.findViewById(R.id.buttonAccept)).performClick();
        MainActivity main = (MainActivity) StartRunner.follow(eula);
        settle();
        return main;
    }

    /** The Dictionary screen of the drawer, its first word tapped: the pager's first article. */
    static ViewPager openFirstWord(MainActivity main) {
        main.onItemClick(null, null, 0, 101);
        settle();
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        // The word rows are the second child of the search_results container.
        ListView rows = (ListView) ((ViewGroup) list.getView().findViewById(R.id.search_results)).getChildAt(1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        settle();
        return main.findViewById(R.id.pagerArticle);
    }

    /** Swipes on through the next articles. */
    static void swipe(ViewPager pager, int articles) {
        for (int i = 0; i < articles; i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            settle();
        }
    }

    static DialogFragment shown(MainActivity main, String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void trialUserGetsTheRateDialogThenTheGoPremiumScreenEachAtItsTurn() throws Exception {
        MainActivity main = mainScreen();
        ViewPager pager = openFirstWord(main);
        // Nine swipes past the first article bring no dialog; the tenth brings the rate dialog.
        swipe(pager, 9);
        assertNull(shown(main, RATE_TAG));
        swipe(pager, 1);
        AlertDialog rate = (AlertDialog) shown(main, RATE_TAG).getDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Rating opens the app's store page with ACTION_VIEW.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(AppConfig.getStoreUrl(main), store.getDataString());

        // The next turn, ten swipes later, is the go-premium screen, since rating is done.
        swipe(pager, 9);
        assertNull(shown(main, InAppDialogFragment.TAG));
        swipe(pager, 1);
        DialogFragment premium = shown(main, InAppDialogFragment.TAG);
        assertNotNull(premium);
        // Declined, it comes again only at its next turn
        premium.requireDialog().onBackPressed();
        // Declining does not move the turn: nine swipes bring nothing, the tenth brings it again.
        settle();
        swipe(pager, 9);
        assertNull(shown(main, InAppDialogFragment.TAG));
        assertNull(shown(main, RATE_TAG));
        swipe(pager, 1);
        assertNotNull(shown(main, InAppDialogFragment.TAG));
    }

    /** Once the trial is over, the article still opens and the download prompt comes first. */
    @Test
    public void afterTheTrialTheArticleOpensWithTheDownloadPrompt() throws Exception {
        MainActivity main = mainScreen();
        // 0 days left puts the trial over before the first word opens.
        trialDaysLeft(main, 0);
        assertNotNull(openFirstWord(main));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.title_download_whole_dict), shadowOf(prompt).getTitle());
    }

    @Test
    public void premiumUserGetsNoPopup() throws Exception {
        StoreBillingService.setPurchase(DictionaryManager.getInstance(RuntimeEnvironment.getApplication())
                .getProductId(RuntimeEnvironment.getApplication()));
        MainActivity main = mainScreen();
        ViewPager pager = openFirstWord(main);
        // Twenty swipes cover two whole turns, and neither popup comes.
        swipe(pager, 20);
        assertNull(shown(main, RATE_TAG));
        assertNull(shown(main, InAppDialogFragment.TAG));
    }

    /**
     * With interstitial_for_premium set (and no rate prompt), the go-premium turn of the queue shows
     * the preloaded interstitial instead; its closing brings tap-to-translate (off here) in line,
     * which stops the service.
     */
    @Test
    public void interstitialShowsAtTheGoPremiumTurn() throws Exception {
        MainActivity main = mainScreen();
        Properties settings = ArticleNavigationTest.settings();
        // Changed after the main screen opens but before the first article, so the queue sees
        // them.
        settings.setProperty("interstitial_for_premium", "true");
        settings.setProperty("rate_enabled", "false");

        ViewPager pager = openFirstWord(main);
        swipe(pager, 9);
        while (shadowOf(main.getApplication()).getNextStoppedService() != null);
        swipe(pager, 1);
        Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
        // Closing the interstitial stops the tap-to-translate service.
        assertEquals("com.fenlerel.msdict.intent.action.TTT_START", stopped.getAction());
    }
}
