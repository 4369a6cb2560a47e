package com.tapsdk.payment.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapsdk.payment.R;
import com.tapsdk.payment.ui.TapPaymentDialogFragment;
import com.tapsdk.payment.ui.TapPaymentWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The library's example: a plain Activity shows the payment dialog as a game does and prints what it hears.
 * Robolectric is the host and runs no web engine, so this plays the engine's part: it hands each page URL
 * to the web view's own WebViewClient. It asserts nothing; README.md gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    @Test
    public void run() {
        // Each value can be set with a -D system property; without one, the example uses these
        // placeholder URLs.
        String paymentUrl = System.getProperty("paymentUrl", "https://pay.example.com/order/1");
        String wxAuthorizedDomainName = System.getProperty("wxAuthorizedDomainName", "https://game.example.com");
        // Pages are comma-separated URLs handed in order to onPageFinished; by default there is
        // only the success page.
        String[] pages = System.getProperty("pages", paymentUrl + "#/success").split(",");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapPaymentDialogFragment dialog = TapPaymentDialogFragment.newInstance(paymentUrl, wxAuthorizedDomainName);
        dialog.setWebPayCallback(new TapPaymentDialogFragment.WebPayCallback() {
            @Override
            public void paySuccess(String successMessage) {
                System.out.println("paySuccess " + successMessage);
            }

            @Override
            public void payFail(String failMessage, String failUrlMessage) {
                System.out.println("payFail " + failMessage + " " + failUrlMessage);
            }

            @Override
            public void userCancel(String cancelMessage) {
                System.out.println("userCancel " + cancelMessage);
            }
        });
        dialog.show(activity.getFragmentManager(), TapPaymentDialogFragment.TAG);
        // show only queues the fragment transaction, and running it now creates the view that
        // getView below needs.
        activity.getFragmentManager().executePendingTransactions();

        TapPaymentWebView webView = dialog.getView().findViewById(R.id.containerWebView);
        System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl());
        for (String page : pages) {
            System.out.println("page finished " + page);
            webView.getWebViewClient().onPageFinished(webView, page);
            // Advancing the main looper 800 ms runs the close that the dialog posts after a
            // success page, so the next line shows its effect.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            // getDialog is checked for null before isShowing is asked.
            System.out.println("dialog showing: " + (dialog.getDialog() != null && dialog.getDialog().isShowing()));
        }
    }
}
