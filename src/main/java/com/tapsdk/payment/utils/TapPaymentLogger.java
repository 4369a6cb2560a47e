/*
 * Sends debug and error messages to Android's log, both under the one tag TapPayment.
 */
package com.tapsdk.payment.utils;

import android.util.Log;

public class TapPaymentLogger {

    private static final String TAG = "TapPayment";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
