/*
 * Activity that passes a payment amount to an external payment app and turns that app's result
 * into fields and callbacks on the base Transacao. onCreate launches the app for a result.
 * onActivityResult copies the returned extras, tells callBackTransacao whether it succeeded, sets
 * this activity's own result and finishes.
 */
package br.com.quaneren.posmp_api.pagamento;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import br.com.quaneren.posmp_api.R;

public class TransacaoPagar extends Transacao {

    private static final String INTENT_PAGAR = "br.com.quaneren.PAGAR";
    private static final String INTENT_ESTORNAR = "br.com.quaneren.ESTORNAR";
    private static final int PAGTOCAR_REQUEST = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transacao_pagar);

        Bundle bundle = getIntent().getExtras();

        // If no activity handles the action, startActivityForResult throws. The failure path then
        // reports false, sets RESULT_CANCELED and finishes at once. A null extras bundle also ends
        // up here.
        try {
            Intent it = new Intent("br.com.quaneren.PAGAR");
            it.putExtra("VALOR", bundle.getInt("VALOR"));
            startActivityForResult(it, PAGTOCAR_REQUEST);

        } catch (Exception e) {
            if (callBackTransacao != null)
                callBackTransacao.execute(false);

            mensagem("Não localizamos aplicativo de pagamento neste terminal.");
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED for this request code are handled. Any other code
        // runs no callback and does not finish the activity.
        if (requestCode == PAGTOCAR_REQUEST ) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK that arrives without data is treated as a rejection, not a success.
                if (data == null) {
                    mensagem("Transação rejeitada");
                    if (callBackTransacao != null)
                        callBackTransacao.execute(false);

                    comprovante = "\n\n\n\n\n\n\n\n\n\n\n\nAQUI2";
                    setResult(RESULT_CANCELED);
                    finish();


                }
                 else {
                    autorizacao = data.getStringExtra("AUTORIZACAO");
                    bandeira = data.getStringExtra("BANDEIRA");
                    comprovante = data.getStringExtra("COMPROVANTE");
                    adquirente = data.getStringExtra("CNPJ_ADQUIRENTE");
                    nsu = data.getStringExtra("NSU");
                    valorTransacionado = data.getStringExtra("VALOR");

                    if (callBackTransacao != null)
                        callBackTransacao.execute(true);

                    // The external app's Intent is passed on unchanged, so the caller of this
                    // activity receives the same extras.
                    setResult(RESULT_OK,data);
                    finish();
                }
            }
            else  if (resultCode == RESULT_CANCELED) {
                if (callBackTransacao != null)
                    callBackTransacao.execute(false);

                mensagem("Transação cancelada");
                comprovante = "\n\n\n\n\n\n\n\n\n\n\n\nAQUI";
                setResult(RESULT_CANCELED);
                finish();

            }

        }
    }


    private void mensagem(String mensagem) {
        Log.e("Erro = ", mensagem);
    }

}
