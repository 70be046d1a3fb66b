/*
 * Shows a processing screen, with the sale total if one was passed. A static field exposes the
 * latest instance so other code can call goNext when processing ends. goNext clears the two
 * FimActivity flags and opens FimActivity, forwarding the sale id and total. Back presses are
 * ignored.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.util.GifView;

public class ProcessoActivity extends ActivityDefault {
    /**
     * Overwritten by each onCreate and never cleared, so it always holds the most recently created
     * instance.
     */
    private static ProcessoActivity instance;
    private String total;
    private int idVenda;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_processo);

        ProcessoActivity.instance = this;

        idVenda = getIntent().getIntExtra ("ID_VENDA", 0);

        if (getIntent().hasExtra ("TOTAL_VENDA")) {
            total = getIntent().getExtras ().getString ("TOTAL_VENDA");
            ((TextView)findViewById (R.id.pagamento_valor)).setText (total);
        }
        else
            findViewById(R.id.div3).setVisibility (View.INVISIBLE);

        GifView gifView = findViewById (R.id.gif_processando);
        gifView.setAnimatedGif (R.drawable.processando, GifView.TYPE.AS_IS);
    }

    public static ProcessoActivity getInstance() {
        return ProcessoActivity.instance;
    }

    @Override
    public void onBackPressed() {

    }

    public void goNext() {
        FimActivity.sentNote = false;
        FimActivity.soldItemsUpdated = false;

        Intent it = new Intent (ProcessoActivity.this, FimActivity.class);

        // A sale id of 0, which is the default when the extra is absent, is not forwarded.
        if (idVenda != 0)
            it.putExtra ("ID_VENDA", idVenda);

        if (total != null)
            it.putExtra ("TOTAL_VENDA", total);

        startActivity (it);
    }
}
