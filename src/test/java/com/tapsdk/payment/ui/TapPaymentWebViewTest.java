/*
 * Checks that the payment web view passes the engine's page events on to its delegate and turns on
 * JavaScript and DOM storage. The test calls the view's own WebViewClient and WebChromeClient as
 * the engine would, and the delegate records each event in order.
 */
package com.tapsdk.payment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapPaymentWebViewTest {

    private static final String PAGE_URL = "https://pay.example.com/order/1";

    @Test
    public void handsTheEnginesEventsToItsDelegate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapPaymentWebView webView = new TapPaymentWebView(activity);
        // Records each delegate call in order, so the final list checks both which events were
        // filtered out and their sequence.
        List<String> heard = new ArrayList<>();
        webView.setWebViewClientDelegate(new TapPaymentWebView.TDSWebViewClientDelegate() {
            @Override
            public void onPageLoadingCompleted() {
                heard.add("completed");
            }

            @Override
            public void onReceivedTitle(String title) {
                heard.add("title " + title);
            }

            @Override
            public void showErrorView(int errorType) {
                heard.add("error " + errorType);
            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                heard.add("override " + url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                heard.add("finished " + url);
            }

            @Override
            public void onPageStarted(WebView webView, String url) {
                heard.add("started " + url);
            }
        });
        webView.loadUrl(PAGE_URL);

        // The favicon argument is null here, since the delegate receives only the view and the
        // URL.
        webView.getWebViewClient().onPageStarted(webView, PAGE_URL, null);
        // Progress 50 is expected to produce nothing, and 100 a single completed event.
        webView.getWebChromeClient().onProgressChanged(webView, 50);
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        // A title equal to the page's host is expected to be dropped, while a real title such as
        // Checkout is passed on.
        webView.getWebChromeClient().onReceivedTitle(webView, "pay.example.com");
        webView.getWebChromeClient().onReceivedTitle(webView, "Checkout");
        webView.getWebViewClient().onPageFinished(webView, PAGE_URL);
        // The delegate's true comes back through the client, so the delegate decides whether the
        // web view loads the URL.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, PAGE_URL + "/next"));

        assertEquals(Arrays.asList("started " + PAGE_URL, "completed", "title Checkout",
                "finished " + PAGE_URL, "override " + PAGE_URL + "/next"), heard);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }
}
