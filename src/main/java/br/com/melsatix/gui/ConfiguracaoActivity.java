/*
 * Settings screen that shows only the setup steps the caller asked for, through boolean extras on
 * the launching intent, and opens a sub-screen for each step. When a sub-screen returns,
 * onActivityResult reads the stored emitter, certificate and configuration values again. It then
 * hides the steps that are done, or shows a completion toast and finishes once nothing is left. A
 * dialog also takes a typed eight-character code and saves it under one of two configuration keys.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.util.Util;

public class ConfiguracaoActivity extends ActivityDefault
{
	/**
	 * Boolean extra keys read in setListeners; a true value shows the matching step view, and a
	 * missing key counts as false.
	 */
	public static final String ATIVACAO_SAT = "br.com.melsatix.ATIVACAO_SAT";
	public static final String CERTIFICADO = "br.com.melsatix.CERTIFICADO";
	public static final String EMPRESA = "br.com.melsatix.EMPRESA";
	public static final String CSC = "br.com.melsatix.CSC";
	public static final String PRODUTOS = "br.com.melsatix.PRODUTOS";
	
	/**
	 * Request codes that pick the branch in onActivityResult; the company and CSC screens also use
	 * REQUEST_CERT, so their return runs the same re-check as the certificate screen.
	 */
	private static final int REQUEST_SAT = 1;
	private static final int REQUEST_CERT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuracao);

		/* configura a 'tag' de HTML nos textos das views */
		((TextView) findViewById(R.id.adquirir_novo)).setText(Util.fromHtml(getString(R.string.adquirir_novo)));

		setListeners();
	}

	/**
	 * Kept in a field so onDestroy can dismiss a dialog that is still open and it does not outlive
	 * the activity.
	 */
	private Dialog dialog;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) dialog.dismiss();
	}

	private void setListeners()
	{
		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
		
		findViewById(R.id.ativar_sat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(oneClick())
					startActivityForResult(new Intent(ConfiguracaoActivity.this, AtivacaoSatActivity.class), REQUEST_SAT);
			}
		});

		findViewById(R.id.cadastrar_certificado).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(oneClick())
					startActivityForResult(new Intent(ConfiguracaoActivity.this, CertificadoActivity.class), REQUEST_CERT);
			}
		});

		findViewById(R.id.adquirir_novo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(oneClick())
					startActivity(new Intent(ConfiguracaoActivity.this, CertificadorasActivity.class));
			}
		});

		findViewById(R.id.cadastrar_empresa).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(oneClick())
					startActivityForResult(new Intent(ConfiguracaoActivity.this, EmissorActivity.class), REQUEST_CERT);
			}
		});

		findViewById(R.id.cadastrar_csc).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(oneClick())
					startActivityForResult(new Intent(ConfiguracaoActivity.this, EmissorCscActivity.class), REQUEST_CERT);
			}
		});

		findViewById(R.id.txt_gerenciar_funcionalidades).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (oneClick())
					showDialogFunctions();
			}
		});

		// Extras are null when the intent carries none, so each check below tests for null before
		// calling getBoolean.
		final Bundle extras = getIntent().getExtras();
		
		// exibe a view de ativacao SAT somente se o extra ATIVACAO_SAT == true
		findViewById(R.id.ativar_sat).setVisibility(extras != null && extras.getBoolean(ATIVACAO_SAT) ? View.VISIBLE : View.GONE);

		// se exibir a view de ativacao SAT e alguma das outras, exibe a label "Ou"
		final View ou = findViewById(R.id.ou);
		// For example, ATIVACAO_SAT and CSC both true shows "Ou"; ATIVACAO_SAT true alone, or
		// false, hides it.
		ou.setVisibility(extras != null && extras.getBoolean(ATIVACAO_SAT) && 
				(extras.getBoolean(CERTIFICADO) || extras.getBoolean(EMPRESA) || extras.getBoolean(CSC)) ? View.VISIBLE : View.GONE);
		// With no "Ou" label the intro text changes and the feature-management section becomes
		// visible.
		if(ou.getVisibility() == View.GONE){
			((TextView) findViewById(R.id.para_ativar)).setText(R.string.configuracao_tambem_pode);
			findViewById(R.id.lt_gerenciar_funcionalidades).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.certificado).setVisibility(extras != null && extras.getBoolean(CERTIFICADO) ? View.VISIBLE : View.GONE);
		findViewById(R.id.empresa).setVisibility(extras != null && extras.getBoolean(EMPRESA) ? View.VISIBLE : View.GONE);
		findViewById(R.id.csc).setVisibility(extras != null && extras.getBoolean(CSC) ? View.VISIBLE : View.GONE);
		
	}

	private void showDialogFunctions() {
		dialog = new Dialog(ConfiguracaoActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_funcionalidade);
		// Not cancelable, so the positive button is the only way to close it.
		dialog.setCancelable(false);
		((View) dialog.findViewById(R.id.dialog_btn_positive)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String funcao;
				if(oneClick()){
					EditText dialogEdtFunction = dialog.findViewById(R.id.dialogEdtFunction);
					funcao = dialogEdtFunction.getText().toString();
					// Only codes of exactly eight characters are matched; an unknown code saves
					// nothing, but the dialog still closes below.
					if(funcao != null && funcao.length() == 8) {
						switch (funcao) {
							case "CD1NTEHA":
							case "CD2NTEDE":
								// Two codes share one key, so saving one replaces the other.
								ConfiguracoesDB.salvar("nota.externa", funcao);
								break;
							case "CD3PDDHA":
							case "CD4PDDDE":
								ConfiguracoesDB.salvar("btn.pedido", funcao);
								break;
						}
					}
					hideKeyboard(v);
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs for every request and ignores resultCode; state is rebuilt from the database rather
		// than from the returned intent.
		Cursor cursorEmpresa = EmissoresDB.obter(Util.idEmpresa);
		Cursor cursorCertificados = EmissoresDB.obterCertificadoValido(Util.idEmpresa);

		/* verifica quais views permanecem visiveis */
		boolean permCertificado = false;
		boolean permEmpresa = false;
		boolean permCsc = false;

		// SAT activation counts as pending while the stored activation code is empty.
		boolean permAtivacaoSat = ConfiguracoesDB.obter("cod.ativacao").equals("");

		// se tiver cadastrado o emissor verifica se possui dados
		if(cursorEmpresa.moveToFirst() && cursorCertificados.moveToFirst())
		{
			permCertificado = false;
			// The company step is pending when the trade name is empty, and the CSC step when its
			// token column is null.
			permEmpresa = cursorEmpresa.getString(cursorEmpresa.getColumnIndex("NOME_FANTASIA")).equals("");
			permCsc = cursorEmpresa.isNull(cursorEmpresa.getColumnIndex("CSC_TOKEN"));
		}
		else
			permCertificado = true;

		cursorCertificados.close();
		cursorEmpresa.close();

		if(requestCode == REQUEST_CERT)
		{
			// For example, a certificate and name are saved but CSC_TOKEN is null, so only the CSC
			// view stays; with all three false the screen finishes.
			if(permCertificado || permEmpresa || permCsc)
			{
				findViewById(R.id.certificado).setVisibility(permCertificado ? View.VISIBLE : View.GONE);
				findViewById(R.id.empresa).setVisibility(permEmpresa ? View.VISIBLE : View.GONE);
				findViewById(R.id.csc).setVisibility(permCsc ? View.VISIBLE : View.GONE);				
			}
			else
			{
				toastLong(R.string.configuracao_concluida);
				finish();
			}
		}
		else if(requestCode == REQUEST_SAT)
		{
			// After SAT activation the screen finishes only once an activation code is stored;
			// otherwise it stays open.
			if(!permAtivacaoSat)
			{
				toastLong(R.string.configuracao_concluida);
				finish();
			}
		}
	}
}
