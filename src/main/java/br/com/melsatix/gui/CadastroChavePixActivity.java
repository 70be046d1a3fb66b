/*
 * Creates, edits or deletes one Pix key record, made of a description and a content, through
 * ChavesPixDB. An int "idChave" extra above zero switches to edit mode: the fields are prefilled
 * from that row and a remove icon appears; otherwise saving inserts a new record. Save, update and
 * delete each toast their outcome and then close the screen whether or not the database call
 * succeeded. A blank field keeps the screen open.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ChavesPixDB;

public class CadastroChavePixActivity extends ActivityDefault {

    private EditText edtDescricaoChave;
    private EditText edtConteudoChave;
    private ImageView btnRemover;

    private Dialog dialog;

    /**
     * -1 marks a new key. Only values above zero are treated as an existing row.
     */
    private int idChave = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cadastro_chave_pix);
        setListeners();

        // Loading runs for any value read here, while edit mode, here and in the save button,
        // needs idChave > 0.
        if (getIntent().hasExtra("idChave")) {
            idChave = getIntent().getIntExtra("idChave", -1);
            popularCampos(idChave);

            if (idChave > 0) btnRemover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses a delete confirmation that is still open, so its window does not outlive the
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        edtDescricaoChave = (EditText) findViewById(R.id.edtDescricaoChave);
        edtConteudoChave = (EditText) findViewById(R.id.edtConteudoChave);

        btnRemover = (ImageView) findViewById(R.id.btnRemover);
        btnRemover.setOnClickListener(view -> {
            if (oneClick()) {
                remover();
            }
        });

        findViewById(R.id.btnSalvar).setOnClickListener(view -> {
            if (oneClick()) {
                String descricao = edtDescricaoChave.getText().toString();
                String conteudo = edtConteudoChave.getText().toString();

                // Uses the same test as the remove icon. For example, idChave 7 updates row 7, and
                // -1 inserts a new row.
                if (idChave > 0) {
                    editar(idChave, descricao, conteudo);
                } else {
                    salvar(descricao, conteudo);
                }
            }
        });
    }

    private void closeActivity() {
        hideKeyboard();
        onBackPressed();
    }

    /**
     * Builds a fresh confirmation on each call and keeps it in dialog so onDestroy can dismiss it.
     * The delete itself runs only from the OK button.
     */
    private void remover() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.show();

        TextView txtDialog = dialog.findViewById(R.id.dialog_mensagem);
        txtDialog.setText(getResources().getString(R.string.remover_chave));

        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(view -> {
            if (oneClick()) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.dialog_btn_ok).setOnClickListener(view -> {
            if (oneClick()) {
                dialog.dismiss();
                try {
                    ChavesPixDB.excluir(idChave);
                    toastLong(R.string.chave_excluida);
                } catch (Exception e) {
                    toastLong(R.string.falha_excluir);
                }

                // Closes after success and after failure alike; only the toast differs.
                closeActivity();
            }
        });
    }

    private void salvar(String descricao, String conteudo) {
        // Both fields must contain a non-space character. A value of "  " fails with
        // chave_invalida and the screen stays open. Valid values are stored untrimmed.
        if (descricao == null || descricao.trim().length() <= 0 || conteudo == null || conteudo.trim().length() <= 0) {
            toastLong(R.string.chave_invalida);
            return;
        }

        try {
            ChavesPixDB.cadastrar(descricao, conteudo);
            toastLong(R.string.chave_adicionada);
        } catch (Exception e) {
            toastLong(R.string.falha_adicionar);
        }

        closeActivity();
    }

    private void editar(int idChave, String descricao, String conteudo) {
        if (descricao == null || descricao.trim().length() <= 0 || conteudo == null || conteudo.trim().length() <= 0) {
            toastLong(R.string.chave_invalida);
            return;
        }

        try {
            ChavesPixDB.atualizar(idChave, descricao, conteudo);
            toastLong(R.string.chave_atualizada);
        } catch (Exception e) {
            toastLong(R.string.falha_atualizar);
        }

        closeActivity();
    }

    /**
     * Reads the first row only; with no row, the fields keep their current text. The cursor is
     * closed in both cases.
     */
    private void popularCampos(int idChave) {
        Cursor cursor = ChavesPixDB.obter(idChave);
        if (cursor.moveToFirst()) {
            edtDescricaoChave.setText(cursor.getString(cursor.getColumnIndex("DESCRICAO")));
            edtConteudoChave.setText(cursor.getString(cursor.getColumnIndex("CONTEUDO")));
        }
        cursor.close();
    }
}
