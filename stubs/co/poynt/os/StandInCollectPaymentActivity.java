// Stand-in for the Poynt terminal's payment screen: answers "poynt.intent.action.COLLECT_PAYMENT"
// by collecting the amount asked and returning the payment as COMPLETED.
// It is not in the app's manifest: a test runs it on the intent the app started.
package co.poynt.os;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.poynt.os.model.Payment;
import co.poynt.os.model.PaymentStatus;

public class StandInCollectPaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Payment payment = getIntent().getParcelableExtra("PAYMENT");
        payment.setStatus(PaymentStatus.COMPLETED);
        setResult(RESULT_OK, new Intent().putExtra("PAYMENT", payment));
        finish();
    }
}
