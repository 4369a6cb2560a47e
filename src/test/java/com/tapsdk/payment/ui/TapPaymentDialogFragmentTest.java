/*
 * Drives the payment dialog under Robolectric the way a game would, standing in for the web engine
 * by calling the web view's own WebViewClient directly. Before each test the dialog is shown in a
 * fresh Activity, and its callback records every result into one list, so a test checks both which
 * callbacks fired and their order. The main looper is advanced by hand, which lets a test pin the
 * delayed close to the millisecond.
 */
package com.tapsdk.payment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.payment.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapPaymentDialogFragmentTest {

    private static final String PAYMENT_URL = "https://pay.example.com/order/1";
    private static final String WX_AUTHORIZED_DOMAIN_NAME = "https://game.example.com";

    /**
     * Each callback appends one line here in arrival order; tests compare the whole list, so a
     * missing, extra or reordered callback fails them.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private TapPaymentDialogFragment dialog;
    private TapPaymentWebView webView;

    /**
     * Runs before every test, so each test starts with a new Activity, a newly shown dialog and an
     * empty heard list.
     */
    @Before
    public void showDialogAsAGameDoes() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = TapPaymentDialogFragment.newInstance(PAYMENT_URL, WX_AUTHORIZED_DOMAIN_NAME);
        dialog.setWebPayCallback(new TapPaymentDialogFragment.WebPayCallback() {
            @Override
            public void paySuccess(String successMessage) {
                heard.add("paySuccess " + successMessage);
            }

            @Override
            public void payFail(String failMessage, String failUrlMessage) {
                heard.add("payFail " + failMessage + " " + failUrlMessage);
            }

            @Override
            public void userCancel(String cancelMessage) {
                heard.add("userCancel " + cancelMessage);
            }
        });
        dialog.show(activity.getFragmentManager(), TapPaymentDialogFragment.TAG);
        // Commits the show transaction now; without it the fragment would have no view yet and the
        // lookup below would fail.
        activity.getFragmentManager().executePendingTransactions();
        webView = view(R.id.containerWebView);
    }

    private <T extends View> T view(int id) {
        return dialog.getView().findViewById(id);
    }

    /**
     * The client installed on the web view; calling it plays the part of the engine that
     * Robolectric does not run.
     */
    private WebViewClient engine() {
        return webView.getWebViewClient();
    }

    /**
     * Advances the main looper's clock, running each task posted with a delay that falls due
     * within the given time.
     */
    private void waitMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The dialog can be gone after dismissal, so a null dialog counts as not showing.
     */
    private boolean isShowing() {
        return dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    @Test
    public void opensFullScreenAndLoadsThePaymentUrl() {
        assertTrue(isShowing());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().height);
        assertTrue(view(R.id.containerFrameLayout).getClipToOutline());
        assertEquals(PAYMENT_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.netErrorView).getVisibility());
    }

    @Test
    public void successPageIsReportedAndClosesTheDialog800msLater() {
        engine().onPageFinished(webView, PAYMENT_URL + "#/success");

        assertEquals(Collections.singletonList("paySuccess " + PAYMENT_URL + "#/success"), heard);
        // 799 ms leaves the dialog up and one more closes it, which pins the delay at exactly 800
        // ms.
        waitMillis(799);
        assertTrue(isShowing());
        waitMillis(1);
        assertFalse(isShowing());
    }

    @Test
    public void onlyResultPagesOnThePaymentHostAreReported() {
        // A result hash on another host is ignored, and so is success given as a query parameter
        // instead of a hash.
        engine().onPageFinished(webView, "https://other.example.com/order/1#/success");
        engine().onPageFinished(webView, PAYMENT_URL + "?state=success");
        // Waiting the full 800 ms shows that neither page scheduled a close either.
        waitMillis(800);
        assertTrue(heard.isEmpty());
        assertTrue(isShowing());

        engine().onPageFinished(webView, PAYMENT_URL + "#/fail");
        engine().onPageFinished(webView, PAYMENT_URL + "#/cancel");
        // A failure reports the fixed text web pay fail plus the URL, while a cancel page passes
        // only its URL.
        assertEquals(Arrays.asList("payFail web pay fail " + PAYMENT_URL + "#/fail",
                "userCancel " + PAYMENT_URL + "#/cancel"), heard);
    }

    @Test
    public void closeButtonShowsOnceAPageFinishesAndCancels() {
        ImageView closeButton = view(R.id.closeButton);
        assertEquals(View.GONE, closeButton.getVisibility());
        engine().onPageFinished(webView, PAYMENT_URL);
        assertEquals(View.VISIBLE, closeButton.getVisibility());

        closeButton.performClick();

        // The trailing space shows the close button cancels with an empty message, not null, which
        // would print as null.
        assertEquals(Collections.singletonList("userCancel "), heard);
        assertFalse(isShowing());
    }

    @Test
    public void weChatH5PayIsLoadedWithTheAuthorizedDomainAsReferer() {
        String wxUrl = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=wx1&package=2";

        // True means the client loaded the page itself, with the Referer header checked below,
        // instead of letting the web view follow the link.
        assertTrue(engine().shouldOverrideUrlLoading(webView, wxUrl));

        assertEquals(wxUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals(WX_AUTHORIZED_DOMAIN_NAME, shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void appLinksOpenTheAppOrSayItIsNotInstalled() {
        assertTrue(engine().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=wx1"));
        // Robolectric records the started intent, so the first call is expected to open the link
        // as an ACTION_VIEW intent carrying the exact URL.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=wx1"), started.getData());

        // From here Robolectric throws ActivityNotFoundException for intents nothing can handle,
        // so the same links are expected to show a not-installed toast, with its own text for each
        // app.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(engine().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=wx1"));
        assertEquals(activity.getString(R.string.tappayment_wechat_not_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(engine().shouldOverrideUrlLoading(webView, "alipays://platformapi/startApp?appId=1"));
        assertEquals(activity.getString(R.string.tappayment_alipay_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayFileLinksOpenInABrowser() {
        String fileUrl = "https://tfs.alipayobjects.com/L1/71/100/and/alipay_wap_main.apk";

        // The file link is expected to leave the web view as a browsable ACTION_VIEW intent.
        assertTrue(engine().shouldOverrideUrlLoading(webView, fileUrl));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(fileUrl), started.getData());
        // An ordinary page on the payment host is not overridden, so the web view loads it itself.
        assertFalse(engine().shouldOverrideUrlLoading(webView, PAYMENT_URL + "/next"));
    }

    @Test
    public void networkErrorOnThePaymentHostShowsTheErrorViewUntilTapped() {
        View netErrorView = view(R.id.netErrorView);
        // Neither a file-not-found error on the main frame nor a host-lookup error on a
        // sub-resource is expected to show the error view.
        engine().onReceivedError(webView, request(true), error(WebViewClient.ERROR_FILE_NOT_FOUND));
        engine().onReceivedError(webView, request(false), error(WebViewClient.ERROR_HOST_LOOKUP)); // an image or script
        assertEquals(View.GONE, netErrorView.getVisibility());

        // A host-lookup error on the main frame of the payment host is the case expected to bring
        // up the error view with its retry text and image.
        engine().onReceivedError(webView, request(true), error(WebViewClient.ERROR_HOST_LOOKUP));

        assertEquals(View.VISIBLE, netErrorView.getVisibility());
        assertEquals(activity.getString(R.string.tappayment_network_error_safe_retry),
                ((TextView) view(R.id.netErrorTextView)).getText().toString());
        assertEquals(R.drawable.tappayment_img_network_err,
                shadowOf(((ImageView) view(R.id.netErrorImageView)).getDrawable()).getCreatedFromResId());

        shadowOf(webView).performSuccessfulPageLoadClientCallbacks(); // the engine now finishes each page it loads
        netErrorView.performClick();
        // Runs whatever the click posted to the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, netErrorView.getVisibility());
        assertEquals(PAYMENT_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.closeButton).getVisibility()); // the page was loaded again
    }

    /** A request on the payment page, for its main frame or not: all that the web view client asks of it. */
    private static WebResourceRequest request(boolean forMainFrame) {
        // getUrl gives the payment URL so the error lies on the payment host; every other method
        // answers with the boolean, so only boolean getters such as isForMainFrame can be called
        // on this proxy.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(PAYMENT_URL) : forMainFrame);
    }

    private static WebResourceError error(int errorCode) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return errorCode;
            }

            @Override
            public CharSequence getDescription() {
                return "error " + errorCode;
            }
        };
    }
}
