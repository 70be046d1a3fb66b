// Stand-in for the payment app of the POS terminal that posmp_api's TransacaoPagar calls
// ("br.com.quaneren.PAGAR", extra VALOR as an int): it approves the amount asked and answers
// RESULT_OK with AUTORIZACAO, BANDEIRA (VISA), NSU, CNPJ_ADQUIRENTE, COMPROVANTE and VALOR (the
// amount approved, as text).
package standin.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;
import java.util.Random;

public class PaymentAppActivity extends Activity {
    public static final String ACTION = "br.com.quaneren.PAGAR";
    static final String CNPJ_ADQUIRENTE = "01234567000189";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int valor = getIntent().getIntExtra("VALOR", 0);
        Random random = new Random();
        String autorizacao = String.format(Locale.US, "%06d", random.nextInt(1000000));
        String nsu = String.format(Locale.US, "%09d", random.nextInt(1000000000));
        String comprovante = "VISA CREDITO A VISTA\nVALOR: " + String.format(Locale.US, "%d,%02d", valor / 100, valor % 100)
                + "\nAUT: " + autorizacao + "\nNSU: " + nsu + "\nTRANSACAO APROVADA";
        setResult(RESULT_OK, new Intent()
                .putExtra("AUTORIZACAO", autorizacao)
                .putExtra("BANDEIRA", "VISA")
                .putExtra("NSU", nsu)
                .putExtra("CNPJ_ADQUIRENTE", CNPJ_ADQUIRENTE)
                .putExtra("COMPROVANTE", comprovante)
                .putExtra("VALOR", String.valueOf(valor)));
        finish();
    }
}
