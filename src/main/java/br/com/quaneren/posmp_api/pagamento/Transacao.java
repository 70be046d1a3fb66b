package br.com.quaneren.posmp_api.pagamento;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the payment screens. The system builds the activity, so whoever starts it hands over
 * callBackTransacao, and reads the outcome afterwards, through these static fields.
 */
public abstract class Transacao extends Activity {

    /**
     * Told true when the payment app approved the transaction and false when it was cancelled,
     * rejected or could not be started.
     */
    public interface CallBackTransacao {
        void execute(boolean sucesso);
    }

    public static CallBackTransacao callBackTransacao;

    public static String comprovante;
    public static String autorizacao;
    public static String bandeira;
    public static String adquirente;
    public static String nsu;
    public static String valorTransacionado;

    /**
     * A new transaction starts without the previous one's outcome, so a rejected or cancelled
     * transaction never shows the last approval's fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comprovante = null;
        autorizacao = null;
        bandeira = null;
        adquirente = null;
        nsu = null;
        valorTransacionado = null;
    }
}
