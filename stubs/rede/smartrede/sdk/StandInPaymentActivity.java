// Stand-in for the Rede app on the terminal: answers "rede.smartrede.sdk.COLLECT_PAYMENT" by
// approving the payment asked (status AUTHORIZED, receipt with a new authorisation code, card
// brand VISA) and "rede.smartrede.sdk.REVERSAL_PAYMENT" with a REFUNDED payment.
// It is not in the app's manifest: a test runs it on the intent the app started.
package rede.smartrede.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;
import java.util.Random;

public class StandInPaymentActivity extends Activity {
    static final String EXTRA_PAYMENT = "rede.smartrede.sdk.INTENT_EXTRAS_PAYMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Payment payment;
        if ("rede.smartrede.sdk.REVERSAL_PAYMENT".equals(getIntent().getAction())) {
            payment = new Payment();
            payment.setStatus(PaymentStatus.REFUNDED);
        } else {
            payment = getIntent().getParcelableExtra(EXTRA_PAYMENT);
            payment.setStatus(PaymentStatus.AUTHORIZED);
            String auto = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
            payment.setReceipt(new Receipt(auto, "VISA"));
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAYMENT, payment));
        finish();
    }
}
