/*
 * Runs the fiscal menu's SEFAZ services, number-range voiding and service status, against the
 * Sefaz class, whose voided map records each accepted range keyed by CNPJ, model and series. Each
 * test opens its screen through SetupTest.fiscal and waits on dialogs, because the answers arrive
 * off the main thread. The helpers fill the forms, wait for the alert and return its text, so the
 * tests compare messages. The store set up by Fixtures.loja before each test supplies the CNPJ
 * used in the keys.
 */
package br.com.melsatix.jobs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.gui.InutilizarActivity;
import br.com.melsatix.gui.StatusSefazActivity;
import standin.Sefaz;

import static br.com.melsatix.jobs.SetupTest.fiscal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The SEFAZ services behind the fiscal menu, against the SEFAZ stand-in. */
public class SefazServicesTest extends AppTest {

    @Before
    public void emissor() throws Exception {
        Fixtures.loja();
    }

    /** Fills InutilizarActivity's form (NFC-e, series 1) and sends it; returns the alert's text. */
    static String inutilizar(InutilizarActivity screen, String inicial, String fim) {
        type(screen, R.id.numero_serie, "1");
        type(screen, R.id.numero_inicial, inicial);
        type(screen, R.id.numero_final, fim);
        type(screen, R.id.justificativa, "Numeracao pulada por falha no sistema");
        click(screen, R.id.inutilizar_faixa);
        // The wait ends once the dialog text holds a colon, which both the accepted and the
        // rejected answers contain.
        waitFor(() -> dialogText().contains(":"));
        // alerta returns the text and closes the dialog, so the next call waits on a new one.
        return SatTest.alerta();
    }

    @Test
    public void numberRangeVoided() {
        InutilizarActivity screen = follow(fiscal(8), InutilizarActivity.class);
        String resposta = inutilizar(screen, "5", "9");
        assertTrue(resposta, resposta.startsWith("Numeração inutilizada. Protocolo: 135"));
        // The key's 65 and 1 are the NFC-e model and series typed by inutilizar. The first entry
        // holds the start and end, 5 and 9.
        assertEquals(5, Sefaz.voided.get(Fixtures.CNPJ + "|65|1").get(0)[0]);
        assertEquals(9, Sefaz.voided.get(Fixtures.CNPJ + "|65|1").get(0)[1]);

        // A start number above the end number comes back as the rejection text, prefixed with the
        // failure message.
        assertEquals("Falha ao inutilizar a numeração: [242] Rejeicao: Numero inicial maior que o numero final",
                inutilizar(screen, "20", "10"));
        // Still one entry, so the rejected range was not recorded.
        assertEquals(1, Sefaz.voided.get(Fixtures.CNPJ + "|65|1").size());
    }

    /** Fiscal > status, the model chosen in its dialog; returns the answer shown. */
    static String status(int modelo) {
        StatusSefazActivity screen = follow(fiscal(9), StatusSefazActivity.class);
        // The status screen opens a dialog that asks for the model; the button id passed in
        // chooses NFC-e or NF-e.
        click(ShadowDialog.getLatestDialog().findViewById(modelo));
        waitFor(() -> dialogText().length() > 0);
        return dialogText();
    }

    @Test
    public void sefazStatusOfBothModels() throws Exception {
        assertEquals("Serviço da SEFAZ em operação.", status(R.id.dialog_btn_nfce));
        assertEquals("Serviço da SEFAZ em operação.", status(R.id.dialog_btn_nfe));
        // Under StandIns.down the same NFC-e consult returns the failure text instead of the
        // in-operation message.
        assertEquals("Falha ao consultar o serviço da SEFAZ.", StandIns.down(() -> status(R.id.dialog_btn_nfce)));
    }
}
