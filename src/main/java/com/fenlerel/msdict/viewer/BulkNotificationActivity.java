/*
 * Shows a web page in a WebView next to a buy button. The page comes either from the configured
 * notification URL, which goes to WebPaymentLauncher, or from HTML passed in the "html_to_load"
 * extra; loadUrlInWebView is the callback the launcher is handed. PageEventClient passes WebView
 * events to onPageLoaded, hideErrorText and showLoadError, which between them switch the progress
 * bar and a tappable offline message that reloads initialUrl. A finished page can recolor the
 * status bar and toolbar text with a "colors" command in its URL fragment, and after that load
 * errors are no longer shown. Back presses, toolbar taps and billing errors leave for MainActivity
 * and finish this activity.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.Toolbar;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;
import com.fenlerel.web.payment.WebPaymentLauncher;

import java.net.URL;

public class BulkNotificationActivity extends BillingActivity implements View.OnClickListener, WebPaymentLauncher.UrlLoadListener {

	/**
	 * Set once a page has sent the "colors" command; from then on showLoadError returns without
	 * showing anything.
	 */
	private boolean colorsApplied;
	private WebView webView;
	protected ProgressBar progressBar;
	protected TextView errorText;
	private Button buyButton;
	private Toolbar toolbar;
	protected boolean showErrorOnWarning;
	/**
	 * URL that reloadPage loads; set in onCreate after the first load has been started.
	 */
	private String initialUrl;
	/**
	 * URL of the last failed load. If the next finished page has this same URL, onPageLoaded keeps
	 * the error text visible; otherwise it hides it. Each finished page that passes onPageLoaded's
	 * early checks clears it.
	 */
	protected String pendingErrorUrl;


	private void applyNavigationBarColor(@ColorInt int color) {
		Window win = getWindow();
		if (win == null) {
			return;
		}

		win.setNavigationBarColor(color);
	}

	/**
	 * Hook for subclasses; setupWebView reads it once to decide whether pinch zoom is turned on.
	 */
	protected boolean supportsZoom() {
		return true;
	}

	/**
	 * Each value is a hex RGB string, parsed as a long, cut to an int and forced opaque. For
	 * example "1E88E5" gives 0x1E88E5, which becomes 0xFF1E88E5. A value whose int form is -1,
	 * such as "FFFFFFFF", is skipped like an unparsable one, while "FFFFFF" parses to 0xFFFFFF and
	 * is applied as opaque white.
	 */
	private void applyColorsFromUrl(String statusBarColorParam, String toolbarTextColorParam) {
		@ColorInt int color;
		if (!TextUtils.isEmpty(statusBarColorParam)) {
			// stays white (-1) when the value can't be parsed
			color = Color.WHITE;
			try {
				color = (int) Long.parseLong(statusBarColorParam, 16);
			} catch (Exception e) {

			}
			if (color != Color.WHITE) {
				applyStatusBarColor((color & 0xFFFFFF) | 0xFF000000);
			}
		}

		if (!TextUtils.isEmpty(toolbarTextColorParam)) {
			color = Color.WHITE;
			try {
				color = (int) Long.parseLong(toolbarTextColorParam, 16);
			} catch (Exception e) {

			}
			if (color != Color.WHITE) {
				applyToolbarTextColor((color & 0xFFFFFF) | 0xFF000000);
			}
		}
	}

	/**
	 * Colors both the title and the navigation icon, so the two match.
	 */
	private void applyToolbarTextColor(int color) {
		toolbar.setTitleTextColor(color);
		tintNavigationIcon(color);
	}

	private void applyStatusBarColor(int color) {
		Window window = getWindow();
		if (window == null) {
			return;
		}

		window.setStatusBarColor(color);
	}

	private void tintNavigationIcon(int color) {
		Drawable icon = toolbar.getNavigationIcon();
		if (icon != null) {
			// MULTIPLY blends the color with the icon's own pixels instead of painting over them.
			icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * A non-null action is passed on as the intent's action; returnToMain passes null. Finishing
	 * removes this activity from the back stack.
	 */
	private void openMainActivity(String buyAction) {
		Intent intent = new Intent(this, MainActivity.class);
		if (buyAction != null) {
			intent.setAction(buyAction);
		}
		startActivity(intent);
		finish();
	}

	private void clearWebView() {
		if (webView == null) {
			return;
		}

		// Before API 18 clearView blanks the view. Later versions load about:blank instead, which
		// onPageLoaded ignores and for which hideErrorText leaves the error shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.clearView();
		} else {
			webView.loadUrl("about:blank");
		}
	}

	protected boolean shouldShowProgressBar() {
		// False when the extra is absent, so the bar stays hidden by default.
		return getIntent().getBooleanExtra("show_progress_bar", false);
	}

	@Override
	protected boolean shouldCheckPurchases() {
		return true;
	}

	@Override
	protected void onPremiumActive() {
	}

	@Override
	protected void onPremiumLost() {
	}

	@Override
	protected void refreshPremiumState() {

	}

	private String getDefaultUrl() {
		return AppConfig.getBulkNotificationUrl();
	}

	@Override
	protected void onPurchaseChecked() {

	}

	@Override
	protected void onPurchaseSucceeded() {

	}

	private void returnToMain() {
		openMainActivity(null);
	}

	/**
	 * Returns true only when the bar was not already GONE and has just been hidden.
	 */
	private boolean hideProgressBar() {
		if (progressBar != null && progressBar.getVisibility() != View.GONE) {
			progressBar.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private void setupToolbar() {

		// Sets a 56 dp toolbar height through both the minimum height and the layout params, then
		// requests a layout so the change takes effect.
		int toolbarHeight = (int) DisplayUtils.dpToPx(56);
		toolbar.setMinimumHeight(toolbarHeight);
		toolbar.getLayoutParams().height = toolbarHeight;
		toolbar.requestLayout();


		toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		{
			// An anchor of 0 turns off the BELOW rule, so the web view is no longer placed under
			// another view.
			RelativeLayout.LayoutParams pr = (RelativeLayout.LayoutParams) webView.getLayoutParams();
			pr.addRule(RelativeLayout.BELOW, 0);
		}

		// Tapping anywhere on the toolbar acts like Back and returns to MainActivity.
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Only on multi-pane layouts do the status bar and navigation bar get fixed colors; any
		// exception from the color lookups or window calls is ignored.
		try {
			if (isMultiPaneLayout()) {
				applyStatusBarColor(getResources().getColor(R.color.color_grey_18));
				applyNavigationBarColor(getResources().getColor(android.R.color.black));
			}
		} catch (Exception e) {

		}

	}

	public boolean isMultiPaneLayout() {
		return getResources().getBoolean(R.bool.multi_pane_layout);
	}

	private void setupWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Zoom is enabled only when supportsZoom returns true; here it always does, and
		// subclasses may override it.
		if (supportsZoom()) {
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
		}


		webView.setWebViewClient(new PageEventClient());
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

		if (shouldShowProgressBar()) {
			showProgressBarIfRequested();
		}
	}

	/**
	 * Sets the click handler, background and visibility, then picks the label. With no product id
	 * it uses the default premium label. With a product id and a non-null Billing.getPrice result
	 * for the current dictionary name, it builds an HTML label: the struck-out price, then the
	 * product id in bold yellow. With a product id but no price, the text is left unchanged.
	 */
	private void updateBuyButton() {
		if (buyButton == null) {
			return;
		}
		buyButton.setOnClickListener(this);

		buyButton.setBackground(ThemeDrawables.getBuyButton(this));
		buyButton.setVisibility(View.VISIBLE);
		String defaultLabel = getString(R.string.label_go_premium);
		String productId = Billing.getProductId();
		if (productId != null) {
			String label = DictionaryManager.getInstance(this).getCurrentDictionaryName();
			String oldPrice = Billing.getPrice(label);
			if (oldPrice != null) {
				// The old price comes first so that the strikethrough below, spanning
				// 0..oldPrice.length(), covers only that price. The two &nbsp; entities become two
				// characters after fromHtml.
				String priceFreeStr = oldPrice + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + productId + "</font></b>";
				Spanned spannable = Html.fromHtml(priceFreeStr);
				buyButton.setText(spannable, TextView.BufferType.SPANNABLE);
				Spannable sp = (Spannable) buyButton.getText();
				sp.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else {
			buyButton.setText(defaultLabel);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 4101 goes to handlePurchaseResult and skips Billing. Any other result goes
		// to Billing, and if Billing reports it handled, the activity returns to MainActivity.
		// Exceptions from Billing are swallowed.
		if (requestCode == 4101) {
			handlePurchaseResult(resultCode, data);
			return;
		}

		try {
			if (Billing.handleActivityResult(this, requestCode, resultCode, data)) {
				returnToMain();
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onBackPressed() {
		returnToMain();
	}

	@Override
	public void onClick(View v) {
		if (v == buyButton) {
			purchaseOneTime();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is locked only on single-pane layouts.
		if (!isMultiPaneLayout()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		setContentView(R.layout.bulk_notification_activity);

		// The views must be looked up before setupWebView and the listeners below, which use
		// webView, progressBar and errorText.
		toolbar = findViewById(R.id.toolbar);
		webView = findViewById(R.id.webView);
		progressBar = findViewById(R.id.webview_progress_bar);
		errorText = findViewById(R.id.webview_error_text);
		buyButton = findViewById(R.id.buttonBuy);

		setupWebView();

		errorText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadPage();
			}
		});

		showErrorOnWarning = getIntent().getBooleanExtra("show_error_on_warning", false);

		// A fresh start loads the initial content. A recreation instead restores the WebView state
		// that onSaveInstanceState stored.
		if (savedInstanceState == null) {
			loadInitialContent();
		} else {
			webView.restoreState(savedInstanceState);
		}

		// Set after loading begins, so it only serves later reloads.
		initialUrl = getDefaultUrl();

		// Runs last because it changes the layout params of the toolbar and the web view found
		// above.
		setupToolbar();
	}

	/**
	 * A non-empty configured URL goes to WebPaymentLauncher with this activity as listener.
	 * Otherwise the "html_to_load" extra is loaded as UTF-8 HTML with no base URL; if both are
	 * empty, nothing loads.
	 */
	protected void loadInitialContent() {
		String url = getDefaultUrl();
		if (!TextUtils.isEmpty(url)) {
			WebPaymentLauncher.start(url, this);
		} else {
			String content = getIntent().getStringExtra("html_to_load");
			if (!TextUtils.isEmpty(content)) {
				webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Nulling the field after destroy makes clearWebView and loadUrlInWebView return early for
		// late callbacks.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		webView.onPause();
	}

	@Override
	protected void onResume() {
		webView.onResume();

		// If the offline message is still showing on return, the page reloads; a completed
		// purchase rebuilds the buy button.
		if (errorText.getVisibility() == View.VISIBLE) {
			reloadPage();
		}

		if (Billing.isPurchased()) {
			updateBuyButton();
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		webView.saveState(outState);
	}

	/**
	 * Hides the error, shows the bar if the intent asked for it, and loads initialUrl, not the URL
	 * that failed.
	 */
	protected void reloadPage() {
		errorText.setVisibility(View.GONE);

		showProgressBarIfRequested();

		webView.loadUrl(initialUrl);
	}

	/**
	 * Returns true only when the bar was requested and has just been switched to visible.
	 */
	private boolean showProgressBarIfRequested() {
		boolean res = false;
		if (shouldShowProgressBar()) {
			if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
				res = true;
			}
		}
		return res;
	}

	/**
	 * Runs when a page finishes. Blank pages and pages that finish offline return early, so once
	 * clearWebView has blanked the view the offline message stays up. Otherwise the progress bar
	 * is hidden, the error text is hidden unless this is the URL that just failed, and the
	 * fragment is checked for a command.
	 */
	public void onPageLoaded(String finalUrl) {
		if (isFinishing()) {
			return;
		}

		if ("about:blank".equals(finalUrl)) {
			return;
		}

		if (!DeviceInfo.isNetworkAvailable(this)) {
			return; // nothing to do while offline
		}

		if (progressBar != null) {
			hideProgressBar();
		}

		if (pendingErrorUrl == null || !pendingErrorUrl.equals(finalUrl)) {
			if (errorText != null) {
				errorText.setVisibility(View.GONE);
			}
		}
		pendingErrorUrl = null;

		URL url;
		// A URL that java.net.URL cannot parse ends processing here, and no command is applied.
		try {
			url = new URL(finalUrl);
		} catch (Throwable th) {
			return;
		}

		// Commands travel in the URL fragment. For example,
		// "...#colors?statusBar=1E88E5&toolbarTextColor=FFFFFF" parses to path "colors" with two
		// query parameters. A missing fragment fails the parse, so no branch runs.
		String fragment = url.getRef();
		Uri uri;
		try {
			uri = Uri.parse(fragment);
		} catch (Throwable e) {
			return;
		}
		String action = uri.getPath();

		if ("colors".equals(action)) {
			colorsApplied = true;
			String statusBarColorParam = uri.getQueryParameter("statusBar");
			String toolbarTextColorParam = uri.getQueryParameter("toolbarTextColor");
			applyColorsFromUrl(statusBarColorParam, toolbarTextColorParam);
		}
	}

	/**
	 * Makes the web view visible on each navigation. Returning false lets shouldOverrideUrlLoading
	 * fall through to the default WebViewClient handling, which lets the WebView load the URL
	 * itself.
	 */
	public boolean showWebViewOnNavigation(WebView view, String url) {
		webView.setVisibility(View.VISIBLE);
		return false;

	}

	public void hideErrorText(String url) {
		// The blank page that clearWebView loads after an error leaves the error shown.
		if (errorText != null && !"about:blank".equals(url)) {
			errorText.setVisibility(View.GONE);
		}
	}

	/**
	 * Forwards WebView callbacks to the activity's methods; every error callback ends in
	 * showLoadError.
	 */
	private class PageEventClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			onPageLoaded(url);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			onPageLoadStarted();
			hideErrorText(url);
			super.onPageStarted(view, url, icon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showLoadError(errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
			showLoadError(error == null ? -1 : error.getErrorCode(), error == null ? null : error.getDescription().toString(),
					url);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			int code;
			String reason;
			if (errorResponse != null) {
				code = errorResponse.getStatusCode();
				reason = errorResponse.getReasonPhrase();
			} else {
				code = -1;
				reason = null;
			}

			// A null request makes getUrl throw; the exception is caught and the URL stays null.
			String url = null;
			try {
				url = request.getUrl().toString();
			} catch (Exception e) {

			}

			showLoadError(code, reason, url);

			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
			// The base implementation cancels the load after the error has been recorded.
			showLoadError(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "SSL error", error.getUrl());
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			boolean res = showWebViewOnNavigation(view, request.getUrl().toString());
			if (!res) {
				res = super.shouldOverrideUrlLoading(view, request);
			}
			return res;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean res = showWebViewOnNavigation(view, url);
			if (!res) {
				res = super.shouldOverrideUrlLoading(view, url);
			}
			return res;
		}

	}

	/**
	 * Empty hook called at the start of each page load; subclasses may override it.
	 */
	public void onPageLoadStarted() {
	}

	/**
	 * Errors are ignored once a page has applied its colors, or while the network is up. Otherwise
	 * the offline message replaces the progress bar, the failing URL is kept for onPageLoaded, and
	 * the web view is blanked.
	 */
	public void showLoadError(int code, String desc, String url) {
		if (colorsApplied) {
			return;
		}

		if (DeviceInfo.isNetworkAvailable(this)) {
			// errors are shown only while offline
			return;
		}

		String errStr = getResources().getString(R.string.msg_network_unavailable_title);

		if (errorText != null) {
			errorText.setText(errStr);
			errorText.setVisibility(View.VISIBLE);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		pendingErrorUrl = url;
		clearWebView();
	}

	/**
	 * After the base class handles a billing error, the activity returns to MainActivity.
	 */
	@Override
	public void onError(String errorMsg) {
		super.onError(errorMsg);
		returnToMain();
	}

	@Override
	public void onSuccess(String label) {
		// After the base class handles success, the buy button is rebuilt from the current billing
		// data.
		super.onSuccess(label);
		updateBuyButton();
	}

	/**
	 * Callback from WebPaymentLauncher. It skips loads once the view is destroyed or the activity
	 * is finishing, and swallows any error from loadUrl.
	 */
	@Override
	public void loadUrlInWebView(String urlToLoad) {
		if (webView == null || isFinishing()) {
			return;
		}
		try {
			webView.loadUrl(urlToLoad);
		} catch (Throwable ignored) {
		}
	}
}
