/*
 * Wraps WebView with JavaScript and DOM storage enabled and forwards its client callbacks to a
 * single TDSWebViewClientDelegate. The constructor installs a WebChromeClient and a WebViewClient
 * whose methods call the delegate stored by setWebViewClientDelegate, so the delegate has to be
 * set before the first page loads. Load errors are narrowed to network-type codes and reported as
 * NETWORK_ERROR through showErrorView.
 */
package com.tapsdk.payment.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.payment.utils.TapPaymentLogger;

public class TapPaymentWebView extends WebView {


    /**
     * Read by every forwarding callback in both clients installed by the constructor.
     */
    TDSWebViewClientDelegate webViewClientDelegate;

    public void setWebViewClientDelegate(TDSWebViewClientDelegate webViewClientDelegate) {
        this.webViewClientDelegate = webViewClientDelegate;
    }

    public interface TDSWebChromeClientDelegate {

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture);

        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams);
    }

    public interface TDSWebViewClientDelegate {
        void onPageLoadingCompleted();

        void onReceivedTitle(String title);

        void showErrorView(int errorType);

        boolean shouldOverrideUrlLoading(String url);

        void onPageFinished(WebView view, String url);

        void onPageStarted(WebView webView, String url);
    }

    /**
     * Error types passed to showErrorView; the clients in this class only ever send NETWORK_ERROR.
     */
    public static int NETWORK_ERROR = 0;
    public static int OTHER_ERROR = 1;
    private static final String TAG = TapPaymentWebView.class.getSimpleName();

    public TapPaymentWebView(Context context) {
        this(context, null);
    }

    /**
     * Treats six connection-level codes as network errors. Any other code, such as
     * ERROR_FILE_NOT_FOUND, returns false and produces no error view.
     */
    private boolean isNetworkError(int error) {
        if (error == WebViewClient.ERROR_AUTHENTICATION
                || error == WebViewClient.ERROR_CONNECT
                || error == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                || error == WebViewClient.ERROR_HOST_LOOKUP
                || error == WebViewClient.ERROR_PROXY_AUTHENTICATION
                || error == WebViewClient.ERROR_TIMEOUT) {
            return true;
        }
        return false;
    }


    @SuppressWarnings("all")
    public TapPaymentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);


        WebChromeClient client = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress callbacks arrive many times per load, so the delegate is told only when
                // progress reaches 100.
                if (newProgress == 100) {
                    //onprogresschanged的回调非常频繁，不应该做太多的逻辑处理。
                    webViewClientDelegate.onPageLoadingCompleted();
                }

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // 网页标题和url出现一致的情况
                if (!getUrl().contains(title)) {
                    // The title is forwarded only when the current URL does not contain it. For
                    // example, a page whose title equals its URL reports no title.
                    webViewClientDelegate.onReceivedTitle(title);
                } else {
                    //do nothing
                }
            }

        };

        setWebChromeClient(client);

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode,
                        description, failingUrl);
                // On Android M and above, the request-based overload handles errors. Below M, this
                // overload logs the error and reports network errors for any failing URL,
                // including subresources.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //do nothing
                } else {
                    TapPaymentLogger.e("onReceivedError:" + failingUrl);
                    if (isNetworkError(errorCode)) {
                        webViewClientDelegate.showErrorView(NETWORK_ERROR);
                    }
                }

            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (error != null) {
                        TapPaymentLogger.e("onReceivedError:" + error.getErrorCode() + ":" + error.getDescription());
                        // Only main-frame failures with a network code show the error view;
                        // failing images or scripts are just logged.
                        if (request.isForMainFrame() && isNetworkError(error.getErrorCode())) {
                            webViewClientDelegate.showErrorView(NETWORK_ERROR);
                        }
                    }
                } else {
                    if (request.isForMainFrame()) { // 针对Main_Frame错误页面
                        TapPaymentLogger.e("onReceivedError:" + "isForMainFrame()");
                    }
                }
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The delegate's result decides navigation: true cancels the WebView's own load,
                // false lets it proceed.
                return webViewClientDelegate.shouldOverrideUrlLoading(url);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                TapPaymentLogger.d("onPageFinished:" + url);
                super.onPageFinished(view, url);
                // The delegate is called after the superclass, and the URL is logged before
                // either.
                webViewClientDelegate.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewClientDelegate.onPageStarted(view, url);
            }
        };
        setWebViewClient(webViewClient);

        WebSettings settings = this.getSettings();
        // JavaScript and DOM storage are switched on for every page this view loads.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

    }


}
