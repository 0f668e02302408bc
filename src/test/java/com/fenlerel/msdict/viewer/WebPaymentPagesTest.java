/*
 * Tests the two web pages shown in web views: the card payment page and the bulk promotion page.
 * The card test starts a local PaymentPageServer on the card URL's port, opens the page through
 * MainActivity and checks its query. It then reads the redirect the server answers with, hands
 * that URL to the web view client as a finished page, and checks the result returned and how
 * MainActivity treats it. The promotion tests raise the promotion's notification through
 * Notificator, open the activity from its content intent, and drive the web view client's
 * callbacks by hand for the offline and color cases.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.web.payment.PaymentPageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class WebPaymentPagesTest {

	@Test
	public void cardPageOpensWithItsQueryAndTheUnpaidAnswerFailsThePayment() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String cardUrl = context.getString(R.string.payment_url_card);
		// Listens on the port taken from the configured URL, so the page's own address reaches it;
		// it is stopped in the finally block even when an assertion fails.
		PaymentPageServer server = new PaymentPageServer(new URL(cardUrl).getPort());
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			main.openPayWithCard();
			// Started for a result; card is kept so that the result can be returned against the
			// same intent.
			Intent card = shadowOf(main).getNextStartedActivityForResult().intent;
			PayWithCardWebActivity activity = Robolectric.buildActivity(PayWithCardWebActivity.class, card).setup().get();
			WebView webView = activity.findViewById(R.id.webView);
			String page = shadowOf(webView).getLastLoadedUrl();
			Uri query = Uri.parse(page);
			// The amount must be the first query parameter.
			assertTrue(page, page.startsWith(cardUrl + "?amount="));
			assertEquals("en", query.getQueryParameter("lang"));
			assertEquals(TrialManager.getInstance().getSerial(), query.getQueryParameter("id"));
			// The name parameter is the dictionary label with its spaces removed.
			assertEquals(DictionaryManager.getInstance(activity).getDictionaryLabel().replace(" ", ""),
					query.getQueryParameter("name"));

			// The web view fetches the page; the stand-in sends it on to its unpaid answer.
			HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
			// Redirects are not followed, so the Location header can be read.
			connection.setInstanceFollowRedirects(false);
			// Location may be relative, so it is resolved against the page's URL.
			String answer = new URL(new URL(page), connection.getHeaderField("Location")).toString();
			connection.disconnect();
			// Robolectric's web view loads nothing, so the client is told the redirect target has
			// finished loading.
			shadowOf(webView).getWebViewClient().onPageFinished(webView, answer);

			assertTrue(activity.isFinishing());
			// The result code is RESULT_OK even for a failed payment; the failure travels as
			// RESPONSE_CODE 6 with no purchase data.
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			Intent result = shadowOf(activity).getResultIntent();
			assertEquals(6, result.getIntExtra("RESPONSE_CODE", -1));
			assertFalse(result.hasExtra("INAPP_PURCHASE_DATA"));

			// MainActivity takes it as a failed payment and the user stays in trial.
			shadowOf(main).receiveResult(card, Activity.RESULT_OK, result);
			shadowOf(Looper.getMainLooper()).idle();
			// The alert's message must end with "Billing error.".
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Billing error."));
			assertFalse(MSDictApp.isPremium(main));
			assertFalse(TrialManager.getInstance().isActivated());
		} finally {
			server.stop();
		}
	}

	/** The promotion screen, counting the one-time purchases it starts. */
	public static class CountingBulkNotificationActivity extends BulkNotificationActivity {
		/**
		 * Counts calls to purchaseOneTime; the count goes up before super runs, so a call that
		 * throws still counts.
		 */
		int purchases;

		@Override
		public void purchaseOneTime() {
			purchases++;
			super.purchaseOneTime();
		}
	}

	@Test
	public void promotionPageOpensFromItsNotificationAndItsBuyButtonStartsThePurchase() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Calls the receiver directly with the Bulk promotion's name as the action.
		new Notificator().onReceive(context, new Intent(Notificator.PromoType.Bulk.toString()));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// Waits up to about 5 s (200 polls of 25 ms), draining the looper on each pass, until
		// notification 2 appears.
		for (int i = 0; i < 200 && notifications.getNotification(2) == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The saved intent inside the content PendingIntent names the activity it opens.
		Intent action = shadowOf(notifications.getNotification(2).contentIntent).getSavedIntent();
		assertEquals(BulkNotificationActivity.class.getName(), action.getComponent().getClassName());

		CountingBulkNotificationActivity activity = Robolectric.buildActivity(CountingBulkNotificationActivity.class, action).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		assertEquals(AppConfig.getBulkNotificationUrl(), shadowOf(webView).getLastLoadedUrl());

		View buy = activity.findViewById(R.id.buttonBuy);
		assertEquals(View.VISIBLE, buy.getVisibility());
		buy.performClick();
		// One tap starts exactly one purchase.
		assertEquals(1, activity.purchases);
	}

	@Test
	public void promotionPageShowsItsOfflineErrorAndTakesThePagesColors() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BulkNotificationActivity.class);
		BulkNotificationActivity activity = Robolectric.buildActivity(BulkNotificationActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String page = AppConfig.getBulkNotificationUrl();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored for the second half.
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		// Offline the page fails; the web view then starts the blank page it is cleared with.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
		// After the error the web view has loaded another page, so the client is given that page's
		// start and finish.
		client.onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
		client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		TextView error = activity.findViewById(R.id.webview_error_text);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(activity.getString(R.string.msg_network_unavailable_title), error.getText().toString());

		// Online again, the page that loads sends its colors in the fragment.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		client.onPageStarted(webView, page, null);
		// The fragment carries hex RGB colors; statusBar=1E88E5 must become the opaque status bar
		// color 0xFF1E88E5.
		client.onPageFinished(webView, page + "#colors?statusBar=1E88E5&toolbarTextColor=FFFFFF");
		// The error text is hidden again once a page loads while online.
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(0xFF1E88E5, activity.getWindow().getStatusBarColor());
	}
}
