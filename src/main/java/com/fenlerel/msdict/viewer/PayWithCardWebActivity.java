/*
 * Hosts a card payment page in a WebView and turns what that page reports into an activity result.
 * onCreate finds the views, builds the payment URL from the billing inventory, trial serial,
 * stored nonce and dictionary label, and hands it to WebPaymentLauncher. It also starts a
 * background thread that reports a load error once unless something cancels it. Finished pages on
 * the payment host carry their state in the URL fragment. Those states restyle the toolbar, mark a
 * CVV dialog, store a nonce for the next URL, or finish with a purchase or error code. Every
 * setResult call uses RESULT_OK, so callers tell outcomes apart only by the RESPONSE_CODE extra.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenlerel.billing.Billing;
import com.fenlerel.billing.BillingInventory;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.web.payment.WebPaymentLauncher;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PayWithCardWebActivity extends ThemeActivity implements WebPaymentLauncher.UrlLoadListener {
    /**
     * Returned to the caller as the INAPP_PURCHASE_DATA extra, which is why it is Serializable.
     * transactionId and createTime come from the fragment query, while inAppId comes from the page
     * URL's own inapp query parameter.
     */
    public static class PurchaseData
            implements Serializable {
        public String inAppId;
        public String transactionId;
        public Date createTime;
    }

    /**
     * Installed only when the show_progress_bar extra is true, so without that extra page progress
     * never cancels the timeout thread. Returning true from onConsoleMessage marks page console
     * messages as handled.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Any partial progress shows the bar. Reaching 100 hides it and cancels the timer, and
            // nothing clears that cancel flag, so after the first full load the timeout thread
            // ends its loop for good.
            if (newProgress < 100) {
                showProgressBar();
                onProgressStart();
            } else {
                hideProgressBar();
                cancelTimeout();
            }
        }
    }

    /**
     * Forwards every WebView callback to the activity's handle* methods, so error and navigation
     * logic lives in one place for both API levels.
     */
    private class PayWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            handlePageFinished(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            onLoadStarted();
            hideErrorText(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String failingUrl = null;
            if (request != null && request.getUrl() != null)
                failingUrl = request.getUrl().toString();
            // A missing error object is reported as code -1 with no description, so
            // handleLoadError still runs and cancels the timer.
            handleLoadError(error == null ? -1 : error.getErrorCode(), error != null ? error.getDescription().toString() : null, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            int errorStatus = -1;
            String reasonPhrase = null;
            String failingUrl = null;
            if (errorResponse != null) {
                errorStatus = errorResponse.getStatusCode();
                reasonPhrase = errorResponse.getReasonPhrase();
            }

            // The catch also covers a null request, leaving failingUrl null instead of aborting
            // error handling.
            try {
                failingUrl = request.getUrl().toString();
            } catch (Exception ex) {
                failingUrl = null;
            }

            handleLoadError(errorStatus, reasonPhrase, failingUrl);
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Reported with the handshake-failure code. The superclass call then applies the
            // default WebView behaviour, which cancels the load.
            handleLoadError(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "SSL error", error.getUrl());
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view,
                                                                         java.lang.String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // handleNavigation always returns false, so this falls through to the superclass and
            // the WebView loads the URL itself.
            boolean res = handleNavigation(view, request.getUrl().toString());
            if (!res)
                res = super.shouldOverrideUrlLoading(view, request);
            return res;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean res = handleNavigation(view, url);
            if (!res)
                res = super.shouldOverrideUrlLoading(view, url);
            return res;
        }
    }

    /**
     * Polls on its own thread and posts a single timeout error to the UI thread. startTime of 0
     * disarms the check, and cancelled ends the loop.
     */
    private class TimeoutThread extends Thread {
        private volatile long startTime;
        private volatile boolean cancelled = false;
        /**
         * Read once when the thread object is created, so a changed config value applies only to
         * the next activity instance.
         */
        private int timeoutMillis = AppConfig.getTimeoutMillis();

        private void fireTimeout() {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Zeroing startTime before reporting makes the timeout fire at most once
                        // per thread. -100 is the code handleLoadError treats as a timeout.
                        resetTimer();
                        handleLoadError(-100, null, null);
                    }
                });
            }
        }

        private void resetTimer() {
            startTime = 0;
        }

        private void cancelTimer() {
            cancelled = true;
        }

        @Override
        public void interrupt() {
            try {
                super.interrupt();
            } catch (Throwable ignored) { }
        }

        /**
         * Because it checks every 2 seconds, a timeout is noticed up to 2 seconds late. With a
         * timeout of 30000 ms it would fire between 30 and 32 seconds after start. Catching
         * InterruptedException clears the interrupt flag, so the loop relies on cancelled to stop.
         * onDestroy sets that flag before interrupting.
         */
        @Override
        public void run() {
            startTime = System.currentTimeMillis();
            while (!cancelled && !isInterrupted()) {
                try {
                    // check for timeout
                    if (startTime != 0 && System.currentTimeMillis() - startTime > timeoutMillis) {
                        fireTimeout();
                    }

                    // wait 2 seconds
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // nop
                }
            }
        }
    }

    protected ProgressBar progressBar;
    protected TextView errorText;
    /**
     * Set when a load fails while offline. A later finish of the same URL leaves the error text
     * visible.
     */
    protected String lastFailedUrl;
    private WebView webView;
    private Toolbar toolbar;
    /**
     * Reload target for reloadPage. It is built once in onCreate, so it keeps the nonce stored at
     * that time.
     */
    private String url;
    private boolean timedOut;
    private boolean paymentError;
    private boolean timeoutError;
    /**
     * Once a colors fragment has arrived, handleLoadError stops showing errors and no longer
     * finishes the activity.
     */
    private boolean colorsReceived;
    /**
     * Cleared on every finished page, so it stays true only until the next page finishes after the
     * cvv dialog fragment.
     */
    private boolean cvvDialogShown;
    private TimeoutThread timeoutThread;
    protected boolean showErrorOnWarning;
    /**
     * Uses the default time zone and locale, and expects values such as 2000-01-02 03:04:05.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns null when the fragment has no transactionId, which handlePageFinished turns into
     * RESPONSE_CODE 6. A URL that cannot be parsed only leaves inAppId null and does not drop the
     * purchase.
     */
    private PurchaseData parsePurchaseData(Uri uri, String url) {
        if (uri == null)
            return null;

        String transactionId = uri.getQueryParameter("transactionId");
        String createTime = uri.getQueryParameter("createTime");
        if (transactionId == null)
            return null;

        PurchaseData res = new PurchaseData();
        res.createTime = parseCreateTime(createTime);
        res.transactionId = transactionId;

        Uri originalUri = null;
        try {
            originalUri = Uri.parse(url);
        } catch (Throwable t) {
            originalUri = null;
        }
        String inAppId = originalUri != null ? originalUri.getQueryParameter("inapp") : null;
        res.inAppId = inAppId;

        return res;
    }

    private void applyNavigationBarColor(int c) {
        Window w = getWindow();
        if (w != null) {
            w.setNavigationBarColor(c);
        }
    }

    /**
     * Each value is read as hex, and the alpha byte is forced to opaque. For example "1E88E5"
     * becomes 0x1E88E5 and then 0xFF1E88E5. Eight-digit values of 80000000 or more overflow
     * Integer.valueOf and are ignored, as is any text that is not hex. A result of -1 also counts
     * as unparsed.
     */
    private void applyToolbarColors(String statusBarColor, String toolbarTextColor) {
        if (!TextUtils.isEmpty(statusBarColor)) {
            int c = -1;
            try {
                c = Integer.valueOf(statusBarColor, 16);
            } catch (Exception ex) {
                c = -1;
            }
            if (c != -1) {
                c &= 0x00FFFFFF;
                c |= 0xFF000000;
                applyStatusBarColor(c);
            }
        }

        if (!TextUtils.isEmpty(toolbarTextColor)) {
            int c = -1;
            try {
                c = Integer.valueOf(toolbarTextColor, 16);
            } catch (Exception ex) {
                c = -1;
            }
            if (c != -1) {
                c &= 0x00FFFFFF;
                c |= 0xFF000000;
                applyToolbarTextColor(c);
            }
        }
    }

    /**
     * Returns true for any non-empty error parameter, and the caller then returns without setting
     * a result, so the activity stays open. payment and client set paymentError, and timeout sets
     * timeoutError. An absent or empty error returns false, so purchase parsing goes ahead.
     */
    private boolean handleErrorUri(Uri uri) {
        if (uri == null)
            return false;
        String s = uri.getQueryParameter("error");
        if ("payment".equals(s) || "client".equals(s)) {
            if (!paymentError) {
                paymentError = true;
            }
            return true;
        } else if ("timeout".equals(s)) {
            if (!timeoutError)
                timeoutError = true;
            return true;
        } else
            return (s != null && !s.isEmpty());
    }

    private void applyStatusBarColor(int c) {
        Window w = getWindow();
        if (w != null) {
            w.setStatusBarColor(c);
        }
    }

    /**
     * A null string gives a null date. Text that cannot be parsed gives the current time rather
     * than failing the purchase.
     */
    private Date parseCreateTime(String string) {
        if (string == null)
            return null;
        try {
            return dateFormat.parse(string);
        } catch (Throwable e) {
            return new Date();
        }
    }

    private void applyToolbarTextColor(int c) {
        toolbar.setTitleTextColor(c);
        tintNavigationIcon(c);
    }

    /**
     * MULTIPLY scales each icon pixel by c. This suits the grey default icon set in setupToolbar.
     */
    private void tintNavigationIcon(int c) {
        Drawable d = toolbar.getNavigationIcon();
        if (d != null) {
            d.setColorFilter(c, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Below API 18 the old clearView call is used. Otherwise a blank page is loaded, which
     * handlePageFinished skips, so clearing triggers no fragment handling.
     */
    private void clearWebView() {
        if (webView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                webView.clearView();
            else
                webView.loadUrl("about:blank");
        }
    }

    /**
     * Called before super.onCreate, so the window flags are in place before any content is added.
     */
    private void makeStatusBarTransparent() {
        Window w = getWindow();
        if (w != null) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    /**
     * RESPONSE_CODE 50 marks a load failure or timeout that happened before the page sent its
     * colors.
     */
    private void finishWithError() {
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", 50);
        setResult(Activity.RESULT_OK, data);
        this.finish();
    }

    /**
     * Reads the nonce that a request fragment stored and URL-encodes it. A stored "a b" becomes
     * "&nonce=a+b". A missing value, or one that fails to encode, gives an empty string, so no
     * nonce parameter is added.
     */
    private String buildNonceParam() {
        String nonce = PreferenceManager.getDefaultSharedPreferences(this).getString("nonce", "");
        if (!TextUtils.isEmpty(nonce)) {
            try {
                nonce = URLEncoder.encode(nonce, "UTF-8");
            } catch (Throwable e) {
                nonce = "";
            }
        }

        if (!TextUtils.isEmpty(nonce))
            nonce = "&nonce=" + nonce;

        return nonce;
    }

    /**
     * The price is converted from micros, so 1990000 becomes 1.99f and "?amount=1.99". Without
     * inventory the amount, currency and inapp values are left empty, but the parameter names
     * remain. Parameter order is amount, currency, lang, id, nonce, inapp, name. The dictionary
     * label only has its spaces removed and is not URL-encoded.
     */
    private String buildPaymentUrl() {
        String baseUrl = getString(R.string.payment_url_card);
        String amountAndCurrency = "?amount=", amount = "", currency = "&currency=";
        BillingInventory purchase = Billing.getInventory();
        if (purchase != null) {
            float priceAmount = purchase.getPriceMicros() / 1e6f;
            amount = "" + priceAmount;
            amountAndCurrency = "?amount=" + amount;
            currency = "&currency=" + purchase.getCurrencyCode();
        }

        String lang = "&lang=en";
        // init must run before getInstance so that the serial is available.
        TrialManager.init(this);
        String id = "&id=" + TrialManager.getInstance().getSerial();
        String nonce = buildNonceParam();
        String productId = "&inapp=" + (purchase != null ? purchase.getProductId() : "");
        String dictName = "&name=" + DictionaryManager.getInstance(this).getDictionaryLabel().replace(" ", "");
        return baseUrl + amountAndCurrency + currency + lang + id + nonce + productId + dictName;
    }

    private boolean isPaymentPageUrl(URL pageUrl) {
        URL paymentUrl;
        try {
            paymentUrl = new URL(getString(R.string.payment_url_card));
        } catch (Throwable t) {
            return false;
        }
        int paymentPort = paymentUrl.getPort() != -1 ? paymentUrl.getPort() : paymentUrl.getDefaultPort();
        int pagePort = pageUrl.getPort() != -1 ? pageUrl.getPort() : pageUrl.getDefaultPort();
        return paymentUrl.getProtocol().equalsIgnoreCase(pageUrl.getProtocol())
                && paymentUrl.getHost().equalsIgnoreCase(pageUrl.getHost())
                && paymentPort == pagePort;
    }

    /**
     * Returns true only when it actually changed the visibility.
     */
    private boolean hideProgressBar() {
        boolean res = false;
        if (progressBar != null && progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            res = true;
        }
        return res;
    }

    /**
     * Needs webView to be bound already, because it changes the web view's layout params.
     */
    private void setupToolbar() {
        {
            int height = (int) DisplayUtils.dpToPx(56);
            toolbar.setMinimumHeight(height);
            toolbar.getLayoutParams().height = height;
            toolbar.requestLayout();
        }
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            // Clearing the BELOW rule with 0 lets the web view extend under the now transparent
            // toolbar.
            lp.addRule(RelativeLayout.BELOW, 0);
        }
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.color_grey_17), PorterDuff.Mode.MULTIPLY);
        // A click anywhere on the toolbar, not only on its icon, goes through onBackPressed and so
        // respects the CVV dialog state.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Exceptions here are swallowed, so a failure to color the bars leaves the default colors
        // and onCreate continues.
        try {
            if (isMultiPane()) {
                applyStatusBarColor(getResources().getColor(R.color.color_grey_18));
                applyNavigationBarColor(getResources().getColor(android.R.color.black));
            }
        } catch (Exception ex) {
        }
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript stays on because the payment page drives this activity only through URL
        // fragments it navigates to.
        webSettings.setJavaScriptEnabled(true);
        if (supportsZoom()) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }

        webView.setWebViewClient(new PayWebViewClient());

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        if (shouldShowProgressBar()) {
            showProgressBar();
            webView.setWebChromeClient(new ProgressChromeClient());
        }
    }

    /**
     * Does nothing unless the show_progress_bar extra is set, even if a progress bar view exists.
     */
    private boolean showProgressBar() {
        boolean res = false;
        if (shouldShowProgressBar() && progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            res = true;
        }
        return res;
    }

    /**
     * Always cancels the timer first. Offline before the colors arrive, it shows a tappable
     * message, hides the progress bar and blanks the page, and tapping or resuming reloads the
     * page. Online before the colors arrive, it finishes with code 50. After the colors arrive it
     * does nothing more, so the page handles its own errors.
     */
    public void handleLoadError(int errorCode, String description, final String url) {
        if (timeoutThread != null)
            timeoutThread.cancelTimer();
        if (!colorsReceived && !DeviceInfo.isNetworkAvailable(this)) {
            String text = getResources().getString(R.string.msg_network_unavailable_title);
            if (errorText != null) {
                errorText.setText(text);
                errorText.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            lastFailedUrl = url;
            clearWebView();
        } else if (!colorsReceived) {
            // -100 is reported by the timeout thread
            if (errorCode == -100 && !timedOut) {
                timedOut = true;
            }
            finishWithError();
        }
    }

    public void hideErrorText(String url) {
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
    }

    public boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Only makes the WebView visible. Returning false lets the WebView load every link itself.
     */
    public boolean handleNavigation(WebView view, String url) {
        webView.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Blank pages, loads while offline and finishes during shutdown are skipped before any state
     * changes. For example, a payment-host URL whose fragment is //result?transactionId=42 reaches
     * the result branch with the host read from the fragment's authority.
     */
    public void handlePageFinished(String url) {
        if (isFinishing())
            return;
        if ("about:blank".equals(url))
            return;
        if (!DeviceInfo.isNetworkAvailable(this))
            return;
        if (progressBar != null) {
            hideProgressBar();
        }
        // The error text stays visible only when the URL that just finished is the one that last
        // failed offline.
        if (lastFailedUrl == null || !lastFailedUrl.equals(url)) {
            if (errorText != null) {
                errorText.setVisibility(View.GONE);
            }
        }
        lastFailedUrl = null;
        cvvDialogShown = false;

        if (!timedOut) {
            timedOut = true;
        }

        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
        } catch (Throwable t) {
            parsedUrl = null;
        }
        // Pages on other hosts, such as bank verification pages, only clear the error state and
        // are not read for fragments.
        if (parsedUrl == null || !isPaymentPageUrl(parsedUrl))
            return;

        // the page reports its state in the URL fragment
        String ref = parsedUrl.getRef();
        Uri uri = null;
        try {
            // A URL without a fragment gives a null ref, and parsing it throws, so the catch ends
            // handling for such pages.
            uri = Uri.parse(ref);
        } catch (Throwable ex) {
            uri = null;
        }
        if (uri == null)
            return;
        String host = uri.getHost();

        if ("colors".equals(host)) {
            colorsReceived = true;
            String statusBarColor = uri.getQueryParameter("statusBar");
            String toolbarTextColor = uri.getQueryParameter("toolbarTextColor");

            applyToolbarColors(statusBarColor, toolbarTextColor);
        } else if ("dialog".equals(host)) {
            String type = uri.getQueryParameter("type");
            if ("cvv".equals(type)) {
                // Opaque mid grey marks that back now steps through web history instead of closing
                // the activity.
                tintNavigationIcon(0xFF808080);
                cvvDialogShown = true;
            }
        } else if ("request".equals(host)) {
            // keep the nonce for the next payment request
            String nonce = uri.getQueryParameter("nonce");
            if (nonce != null && !nonce.isEmpty()) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString("nonce", nonce);
                editor.apply();
            }
        } else if ("result".equals(host)) {
            // An error result keeps the activity open, and no result is set here.
            if (handleErrorUri(uri))
                return;
            PurchaseData pd = parsePurchaseData(uri, url);
            if (pd != null) {
                Intent data = new Intent();
                data.putExtra("RESPONSE_CODE", 0);    // 0  Response code for "OK"
                data.putExtra("INAPP_PURCHASE_DATA", pd);
                setResult(Activity.RESULT_OK, data);
                this.finish();
            } else {
                if (!paymentError) {
                    paymentError = true;
                }
                Intent data = new Intent();
                // RESPONSE_CODE 6 reports a result fragment that carried neither an error nor a
                // transactionId.
                data.putExtra("RESPONSE_CODE", 6);
                setResult(Activity.RESULT_OK, data);
                this.finish();
            }
        }
    }

    protected boolean supportsZoom() {
        return true;
    }

    /**
     * Passes this activity as the launcher's UrlLoadListener. loadUrlInWebView is the callback
     * through which a URL reaches the WebView.
     */
    protected void loadPaymentPage() {
        String url = buildPaymentUrl();
        if (!TextUtils.isEmpty(url)) {
            WebPaymentLauncher.start(url, this);
        } else {
            String content = getIntent().getStringExtra("html_to_load");
            if (!TextUtils.isEmpty(content))
                webView.loadData(content, "text/html", "UTF-8");
        }
    }

    protected void cancelTimeout() {
        if (timeoutThread != null) {
            timeoutThread.cancelTimer();
        }
    }

    protected void onProgressStart() {
    }

    /**
     * Reloads the URL built in onCreate, not the page that failed.
     */
    protected void reloadPage() {
        errorText.setVisibility(View.GONE);
        showProgressBar();
        webView.loadUrl(this.url);
    }

    /**
     * webView is nulled in onDestroy, so callbacks that arrive after destruction are dropped. Load
     * exceptions are ignored too.
     */
    @Override
    public void loadUrlInWebView(String newUrl) {
        if (this.webView != null && !isFinishing()) {
            try {
                webView.loadUrl(newUrl);
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    public void onLoadStarted() {

    }

    protected boolean shouldShowProgressBar() {
        return getIntent().getBooleanExtra("show_progress_bar", false);
    }

    /**
     * While the CVV dialog is marked, back only steps through web history, and with no history it
     * does nothing. Otherwise the activity finishes with RESPONSE_CODE 1.
     */
    @Override
    public void onBackPressed() {
        if (cvvDialogShown) {
            if (webView != null && webView.canGoBack())
                webView.goBack();
        } else {
            Intent data = new Intent();
            data.putExtra("RESPONSE_CODE", 1);
            setResult(Activity.RESULT_OK, data);
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstState) {
        // The order matters. Views must be bound before setupWebView and setupToolbar. A saved
        // state restores web history instead of loading the payment page again.
        makeStatusBarTransparent();
        super.onCreate(savedInstState);

        if (!isMultiPane()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_pay_with_card);
        toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.webview_progress_bar);
        errorText = findViewById(R.id.webview_error_text);
        setupWebView();
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPage();
            }
        });
        Intent intent = getIntent();
        showErrorOnWarning = intent.getBooleanExtra("show_error_on_warning", false);
        if (savedInstState == null) {
            loadPaymentPage();
        } else {
            webView.restoreState(savedInstState);
        }
        this.url = this.buildPaymentUrl();
        timedOut = false;
        paymentError = false;
        timeoutError = false;
        setupToolbar();
        // watches for page loads that take too long
        timeoutThread = new TimeoutThread();
        timeoutThread.start();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and nulled first, so late launcher callbacks see null and are
        // ignored.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (timeoutThread != null) {
            // Setting the cancel flag before interrupting lets the loop exit even though the
            // thread swallows InterruptedException.
            timeoutThread.cancelTimer();
            timeoutThread.interrupt();
            timeoutThread = null;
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
        // An error still visible on return, for example after the network comes back, triggers a
        // reload automatically.
        if (errorText.getVisibility() == View.VISIBLE)
            reloadPage();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the same bundle that onCreate passes to restoreState.
        webView.saveState(outState);
    }

}
