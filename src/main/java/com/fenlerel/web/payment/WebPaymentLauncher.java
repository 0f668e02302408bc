package com.fenlerel.web.payment;

/**
 * Starts a web payment or promotion page: the page's address goes to the screen whose web view
 * shows it.
 */
public class WebPaymentLauncher {

    /** A screen with a web view that loads the page. */
    public interface UrlLoadListener {
        void loadUrlInWebView(String url);
    }

    public static void start(String url, UrlLoadListener listener) {
        // The url is passed on unchanged; a null listener throws NullPointerException.
        listener.loadUrlInWebView(url);
    }
}
