/*
 * Edits the four tax rates (municipal, state, federal and source) stored for the current company
 * in EmissoresDB. During setup, the values in the company row are kept in fields as a baseline and
 * copied into the edit fields. A shared TextWatcher enables "continuar" only when all four fields
 * are non-blank and at least one differs from the baseline. Continuar parses the rates, saves them
 * and closes the screen.
 */
package br.com.melsatix.gui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.util.Util;

public class ImpostosActivity extends ActivityDefault {

    private EditText edImpMunicipais, edImpEstaduais, edImpFederais, edImpFonte;
    /**
     * Baseline values from the database. They stay null when the company has no row, and then any
     * non-blank entry counts as a change because equals(null) is false.
     */
    private String impMunicipais, impEstaduais, impFederais, impFonte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impostos);

        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnTouchListener(touchHideKeyboard);

        edImpMunicipais = findViewById(R.id.ed_municipais);
        edImpEstaduais = findViewById(R.id.ed_estaduais);
        edImpFederais = findViewById(R.id.ed_federais);
        edImpFonte = findViewById(R.id.ed_fonte);

        final View continuar = findViewById(R.id.continuar);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOP
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // NOP
            }

            @Override
            public void afterTextChanged(Editable s) {
                String imM = edImpMunicipais.getText().toString();
                String imE = edImpEstaduais.getText().toString();
                String imF = edImpFederais.getText().toString();
                String imP = edImpFonte.getText().toString();

                boolean habilitar = imM.trim().length() > 0 && imE.trim().length() > 0 &&
                        imF.trim().length() > 0 && imP.trim().length() > 0;

                // The comparison uses the untrimmed text, so baseline "5" against "5 " counts as a
                // change.
                habilitar = habilitar && (!imM.equals(impMunicipais) || !imE.equals(impEstaduais) ||
                        !imF.equals(impFederais) || !imP.equals(impFonte));

                continuar.setEnabled(habilitar);
            }
        };

        // The watchers are attached before the loaded values are set. Each setText therefore
        // re-evaluates the button, and after the last one all four fields match the baseline, so
        // it ends disabled.
        edImpMunicipais.addTextChangedListener(watcher);
        edImpEstaduais.addTextChangedListener(watcher);
        edImpFederais.addTextChangedListener(watcher);
        edImpFonte.addTextChangedListener(watcher);

        Cursor cursor = EmissoresDB.obter(Util.idEmpresa);
        // Fields are filled only when a row exists for Util.idEmpresa.
        if (cursor.moveToFirst()) {
            impMunicipais = cursor.getString(cursor.getColumnIndex("ALIQUOTA_IMP_MUNICIPAIS"));
            impEstaduais = cursor.getString(cursor.getColumnIndex("ALIQUOTA_IMP_ESTADUAIS"));
            impFederais = cursor.getString(cursor.getColumnIndex("ALIQUOTA_IMP_FEDERAIS"));
            impFonte = cursor.getString(cursor.getColumnIndex("ALIQUOTA_IMP_FONTE"));

            edImpMunicipais.setText(impMunicipais);
            edImpEstaduais.setText(impEstaduais);
            edImpFederais.setText(impFederais);
            edImpFonte.setText(impFonte);
        }
        cursor.close();

        edImpMunicipais.requestFocus();

        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick())
                    onClickContinuar();
            }
        });
    }

    private void onClickContinuar() {
        // Prefixing "0" makes empty text parse as 0, ".5" as 0.5 and "12" as 12. Text that is not
        // a number makes parseFloat throw.
        float imM = Float.parseFloat("0" + edImpMunicipais.getText().toString().trim());
        float imE = Float.parseFloat("0" + edImpEstaduais.getText().toString().trim());
        float imF = Float.parseFloat("0" + edImpFederais.getText().toString().trim());
        // The source rate is passed on as trimmed text, not parsed.
        String imP = edImpFonte.getText().toString().trim();

        EmissoresDB.atualizarImpostos(Util.idEmpresa, imM, imE, imF, imP);

        toastLong(R.string.impostos_ok);
        // After saving, the screen closes through the normal back handling.
        onBackPressed();
    }
}
