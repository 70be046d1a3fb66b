/*
 * Lets the user choose how the sale's customer is identified: by CPF, by CNPJ, as a foreigner, or
 * not at all. The sale id, the total and the emission flags arrive as extras and are forwarded to
 * the next screen. The CPF and CNPJ buttons both open ClienteCnpjCpfActivity and differ only in
 * the type they pass. Choosing no customer either opens the unavailable-note screen or starts
 * authorisation at once. When EMISSAO_NFE is true, only the CPF and CNPJ options stay enabled.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import br.com.melsatix.R;

/**
 * Tela que permite ao usuário escolher o tipo de cliente de uma nota fiscal
 */
public class ClienteActivity extends ActivityDefault {

    private int idVenda;
    private boolean nfe;
    /**
     * Kept as the string received in TOTAL_VENDA and forwarded unchanged to the next screen.
     */
    private String total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente);

        Bundle extras = getIntent().getExtras();
        // Without extras the fields keep 0, null and false, so every button stays enabled and sale
        // id 0 is forwarded.
        if (extras != null) {
            idVenda = extras.getInt("ID_VENDA");
            total = getIntent().getExtras().getString("TOTAL_VENDA");
            nfe = getIntent().getExtras().getBoolean("EMISSAO_NFE");
        }
        // Must run after the extras are read, because the nfe check at the end of setListeners
        // decides which buttons to disable.
        setListeners();
    }

    /**
     * Seta os listeners da activity
     */
    private void setListeners() {

        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        // tipo de documento: 1 = CPF, 0 = CNPJ
        findViewById(R.id.btn_cpf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each button acts only when oneClick() returns true.
                if (oneClick())
                    onClickCnpjCpf(ClienteCnpjCpfActivity.CLIENTE_CPF);
            }
        });
        findViewById(R.id.btn_cnpj).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (oneClick())
                    onClickCnpjCpf(ClienteCnpjCpfActivity.CLIENTE_CNPJ);
            }
        });
        findViewById(R.id.btn_estrangeiro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (oneClick())
                    onClickEstrangeiro();
            }
        });
        findViewById(R.id.btn_nao_informado).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (oneClick())
                    onClickNaoInformado();
            }
        });
        
        // With NF-e emission the customer must be identified by a document, so the other two
        // options are turned off.
        if(nfe){
        	findViewById(R.id.btn_nao_informado).setEnabled(false);
        	findViewById(R.id.btn_estrangeiro).setEnabled(false);
        }
    }

    /**
     * Abre a tela para entrada do CPF/CNPJ do cliente
     */
    private void onClickCnpjCpf(final int pTipo) {
        Intent intent = new Intent(this, ClienteCnpjCpfActivity.class);
        intent.putExtra("ID_VENDA", idVenda);
        intent.putExtra("TOTAL_VENDA", total);
        intent.putExtra(ClienteCnpjCpfActivity.CLIENTE_NAME, pTipo);
        // The emission flags are read again from the launching intent, each defaulting to false,
        // rather than taken from the nfe field.
        intent.putExtra("EMISSAO_SAT", getIntent().getBooleanExtra("EMISSAO_SAT", false));
        intent.putExtra("EMISSAO_NFE", getIntent().getBooleanExtra("EMISSAO_NFE", false));
        intent.putExtra("NOTA_INDISPONIVEL", getIntent().getBooleanExtra("NOTA_INDISPONIVEL", false));
        startActivity(intent);
    }

    /**
     * Abre a tela para entrada do nome/razão social do cliente estrangeiro
     */
    private void onClickEstrangeiro() {
        // No customer type is sent here, unlike the CPF/CNPJ screen.
        Intent intent = new Intent(this, ClienteEstrangeiroActivity.class);
        intent.putExtra("ID_VENDA", idVenda);
        intent.putExtra("TOTAL_VENDA", total);
        intent.putExtra("EMISSAO_SAT", getIntent().getBooleanExtra("EMISSAO_SAT", false));
        intent.putExtra("EMISSAO_NFE", getIntent().getBooleanExtra("EMISSAO_NFE", false));
        intent.putExtra("NOTA_INDISPONIVEL", getIntent().getBooleanExtra("NOTA_INDISPONIVEL", false));
        startActivity(intent);
    }

    /**
     * Autoriza a NFC-e sem o nome ou Documento do cliente
     */
    private void onClickNaoInformado() {
        boolean indisponivel = getIntent().getBooleanExtra("NOTA_INDISPONIVEL", false);
        // One intent with the same two extras serves both targets; only the class differs.
        Intent intent = new Intent(this, indisponivel ? NotaIndisponivelActivity.class : ProcessoActivity.class);
        intent.putExtra("ID_VENDA", idVenda);
        intent.putExtra("TOTAL_VENDA", total);
        
        if(indisponivel) {
        	NotaIndisponivelActivity.resetValues();
        	startActivity(intent);
        }
        else {
        	// The status becomes PROCESSING before the processing screen opens. Authorisation is
        	// requested only after startActivity, using the base context and the SAT and NF-e
        	// flags from the launching intent.
        	Venda.setStatus(Venda.PROCESSING);
        	startActivity(intent);
            Venda.autorizar(idVenda, getBaseContext(), getIntent().getBooleanExtra("EMISSAO_SAT", false), getIntent().getBooleanExtra("EMISSAO_NFE", false));
        }
    }

}
