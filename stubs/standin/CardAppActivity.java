// Stand-in for the card payment apps the app starts by intent action (they are other programs):
// Vero (br.com.quaneren.PAGAR / ESTORNAR), BIN (br.com.bin.PAGAR / ESTORNAR) and Mercado Pago
// (com.mercadopago.PAYMENT_ACTION). A payment is approved for the amount asked: Vero and BIN answer
// AUTORIZACAO, NSU, BANDEIRA, COMPROVANTE, CNPJ_ADQUIRENTE (their acquirer) and VALOR (the cents
// asked); Mercado Pago answers result_status OK, amount and paymentId. A refund of an NSU the app
// approved answers a new AUTORIZACAO, of any other NSU RESULT_CANCELED. It is not in the app's
// manifest: a test registers it with ShadowPackageManager and runs it on the intent the app started.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class CardAppActivity extends Activity {
    /** Every approved payment's NSU, with the action prefix of the app that approved it. */
    public static final Map<String, String> approved = new HashMap<>();
    private static int nsu = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String action = request.getAction();
        String app = action.substring(0, action.lastIndexOf('.'));
        String auth = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
        Intent result = new Intent();
        if ("com.mercadopago.PAYMENT_ACTION".equals(action)) {
            result.putExtra("result_status", "OK");
            result.putExtra("amount", request.getDoubleExtra("amount", 0));
            result.putExtra("paymentId", (long) nsu++);
        } else if (action.endsWith(".ESTORNAR")) {
            if (!app.equals(approved.remove(request.getStringExtra("NSU")))) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            result.putExtra("AUTORIZACAO", auth);
        } else {
            String valor = String.valueOf(request.getIntExtra("VALOR", 0));
            String nsuPago = String.valueOf(nsu++);
            approved.put(nsuPago, app);
            result.putExtra("AUTORIZACAO", auth);
            result.putExtra("NSU", nsuPago);
            result.putExtra("BANDEIRA", "VISA");
            result.putExtra("VALOR", valor);
            result.putExtra("CNPJ_ADQUIRENTE", app.equals("br.com.bin") ? "04962772000165" : "92702067000196");
            result.putExtra("COMPROVANTE", "CREDITO A VISTA VISA\nVALOR " + valor + " CENTAVOS\nAUT " + auth + " NSU " + nsuPago);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
