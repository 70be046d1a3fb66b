/*
 * Menu with three document models, each opening ModelosActivity with that model's label as the
 * "modelo" extra. All three use the request code REQUEST. onActivityResult closes the menu after a
 * successful save.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import br.com.melsatix.R;

public class ModelosMenuActivity extends ActivityDefault {

	/**
	 * Request code shared by all three entries; only its match in onActivityResult matters.
	 */
	private static final int REQUEST = 556;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modelos_menu);

		findViewById(R.id.menu_cfe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent(ModelosMenuActivity.this, ModelosActivity.class);
		        intent.putExtra("modelo", getResources().getString(R.string.txt_cfe));
		        startActivityForResult(intent, REQUEST);
			}
		});
		findViewById(R.id.menu_nfce).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent(ModelosMenuActivity.this, ModelosActivity.class);
		        intent.putExtra("modelo", getResources().getString(R.string.txt_nfce));
		        startActivityForResult(intent, REQUEST);				
			}
		});
		findViewById(R.id.menu_nfe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent(ModelosMenuActivity.this, ModelosActivity.class);
		        intent.putExtra("modelo", getResources().getString(R.string.txt_nfe));
		        startActivityForResult(intent, REQUEST);				
			}
		});
		findViewById(R.id.titlebar_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ModelosMenuActivity.this.finish();
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled or back-pressed edit returns the default canceled result and keeps the menu
	    // open; only a saved change finishes it.
	    if (requestCode == REQUEST && resultCode == RESULT_OK) {
			finish();
	    }
	}
	
}
