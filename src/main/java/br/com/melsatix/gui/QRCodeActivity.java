/*
 * Full-screen barcode scanner that returns the decoded text to the calling activity under
 * CODEDATA. A scan returns it with RESULT_OK, and back returns a cancel message with
 * RESULT_CANCELED. The camera runs only between onResume and onPause and uses cameraIndex, which
 * the switch button cycles through.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import br.com.melsatix.R;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeActivity extends ActivityDefault implements ZXingScannerView.ResultHandler {

	public static final String CODEDATA = "br.com.melsatix.QRDATA";

	private ZXingScannerView scannerView;
	private int cameraIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);

		scannerView = new ZXingScannerView(this);
		scannerView.setFormats(ZXingScannerView.ALL_FORMATS);
		((ViewGroup) findViewById(R.id.qrcode_reader)).addView(scannerView);

		findViewById(R.id.switch_camera).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (oneClick()) {
					
					switchCamera();
				}
			}
		});

		findViewById(R.id.cancelar).setOnClickListener(clickBack);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		scannerView.setResultHandler(this);
		scannerView.startCamera(cameraIndex);
		scannerView.setAutoFocus(true);
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		scannerView.stopCamera();
	}

	@Override
	public void onBackPressed() {
		
		Intent rv = new Intent();
		rv.putExtra(CODEDATA, getResources().getString(R.string.leitura_cancelada));
	    setResult(RESULT_CANCELED, rv);
	    finish();
	}

	@Override
	public void handleResult(Result result) {

		scannerView.resumeCameraPreview(this);

		Intent rv = new Intent();
		rv.putExtra(CODEDATA, result.getText());
	    setResult(RESULT_OK, rv);
	    finish();
	}

	private void switchCamera() {

		// Wraps around, e.g. with two cameras the index goes 0, 1, 0.
		cameraIndex++;
		if (cameraIndex >= Camera.getNumberOfCameras()) {

			cameraIndex = 0;
		}

		try {
			
			// Both pauses around stopCamera run on the UI thread and block it for about 1.3 s in
			// total; an interruption is ignored and the new camera is still started.
			Thread.sleep(666);
			scannerView.stopCamera();
			Thread.sleep(666);
		}
		catch (Exception e) {
		}

		scannerView.startCamera(cameraIndex);
		scannerView.setAutoFocus(true);
	}
}
