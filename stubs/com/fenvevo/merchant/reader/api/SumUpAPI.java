// Stand-in for the card-reader SDK: login and checkout run in StandInReaderActivity, which
// answers the caller's onActivityResult with the SDK's result codes (1 success, 11 already
// logged in, 6 not logged in). The app's manifest must declare StandInReaderActivity.
package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

public class SumUpAPI {
    static boolean loggedIn;

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        Intent intent = new Intent(activity, StandInReaderActivity.class)
                .setAction(StandInReaderActivity.ACTION_LOGIN)
                .putExtra(StandInReaderActivity.EXTRA_AFFILIATE_KEY, login.affiliateKey);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Wakes the card reader; the stand-in has none to wake. */
    public static void prepareForCheckout() {
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Intent intent = new Intent(activity, StandInReaderActivity.class)
                .setAction(StandInReaderActivity.ACTION_CHECKOUT)
                .putExtra(StandInReaderActivity.EXTRA_TOTAL, payment.total.toPlainString())
                .putExtra(StandInReaderActivity.EXTRA_CURRENCY, payment.currency.name());
        activity.startActivityForResult(intent, requestCode);
    }

    public static void logout() {
        loggedIn = false;
    }
}
