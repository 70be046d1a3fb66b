/*
 * Lets the user switch the stored environment setting between "PROD" and "HOM". The two choice
 * buttons act as a toggle: the chosen one is disabled and the other enabled, and save is enabled
 * only when the choice differs from the value read from ConfiguracoesDB at startup. Saving "HOM"
 * is refused with an alert while NotasFiscaisDB lists any notes. Saving "PROD" asks for
 * confirmation and calls NotasFiscaisDB.deletar() first. Either successful save writes the
 * setting, updates NotasFiscaisDB.tipoAmbiente ("2" for HOM, "1" for PROD) and leaves the screen.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.NotasFiscaisDB;

public class AmbienteActivity extends ActivityDefault
{
	/**
	 * Value stored when the screen opened; each choice is compared against it to decide whether
	 * save is enabled.
	 */
	private String oldAmbiente;
	private String ambiente;
	/**
	 * Kept in a field so onDestroy can dismiss whichever dialog is currently showing.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ambiente);
		setListeners();
	}
	
	private void setListeners()
	{
		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
		
		final View salvar = findViewById(R.id.salvar);
		salvar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (oneClick())
					onClickSalvar();
			}
		});

		final TextView btProd = (TextView) findViewById(R.id.bt_sim);
		final TextView btHom = (TextView) findViewById(R.id.bt_nao);
		btProd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ambiente = "PROD";

				btProd.setEnabled(false);
				btHom.setEnabled(true);

				salvar.setEnabled(!ambiente.equals(oldAmbiente));
			}
		});
		btHom.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ambiente = "HOM";

				btHom.setEnabled(false);
				btProd.setEnabled(true);

				salvar.setEnabled(!ambiente.equals(oldAmbiente));
			}
		});
		
		// This must run after both listeners are attached. Replaying a click on the stored value
		// sets ambiente and the button states through those listeners, so save starts disabled; a
		// stored value other than PROD or HOM triggers neither button.
		oldAmbiente = ConfiguracoesDB.obter("ambiente.tipo");
		if (oldAmbiente.equals("PROD"))
			btProd.performClick();
		else if (oldAmbiente.equals("HOM"))
			btHom.performClick();
	}

	private void onClickSalvar()
	{
		if (ambiente.equals("HOM"))
		{
			// Only the row count is needed, so the cursor is closed right after counting.
			Cursor c = NotasFiscaisDB.listar(null, null, null, null, 0, -1);
			boolean temnotas = c.getCount() != 0;
			c.close();
			
			if (temnotas)
			{
				dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_alerta);
				TextView mensagem = (TextView) dialog.findViewById(R.id.dialog_mensagem);
				mensagem.setText(R.string.alerta_ha_notas);
				dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (oneClick())
							dialog.dismiss();
					}
				});
				dialog.show();
			}
			else
			{
				ConfiguracoesDB.salvar("ambiente.tipo", "HOM");
				// The static field is updated together with the saved setting, so code reading it
				// sees the new environment without reloading the configuration.
				NotasFiscaisDB.tipoAmbiente = "2";
				toastLong(R.string.ambiente_atualizado);
				onBackPressed();
			}
		}
		else
		{
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_cancelar);
			TextView mensagem = (TextView) dialog.findViewById(R.id.dialog_mensagem);
			mensagem.setText(R.string.apagar_notas);
			dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (oneClick())
						dialog.dismiss();
				}
			});
			dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (oneClick())
					{
						// Deletion comes before the save, so the PROD setting is written only
						// after NotasFiscaisDB.deletar() returns without throwing.
						NotasFiscaisDB.deletar();
						
						ConfiguracoesDB.salvar("ambiente.tipo", "PROD");
						NotasFiscaisDB.tipoAmbiente = "1";
						toastLong(R.string.ambiente_atualizado);
						onBackPressed();
					}
				}
			});
			dialog.show();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing here keeps an open dialog from outliving the activity's window.
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}
}
