/*
 * Formats an EditText's digits as a CNPJ or CPF while the user types. afterTextChanged strips
 * non-digits with unmask, lays them over the mask with mask, writes the result back and shifts the
 * cursor by the change in length. The watcher detaches itself during the rewrite and reattaches
 * afterwards.
 */
package br.com.melsatix.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public class CnpjCpfMask implements TextWatcher {
	public static final String CNPJ = "##.###.###/####-##";
	public static final String CPF = "###.###.###-##";
	/**
	 * Empty filter array applied to the text, so existing filters such as a length limit cannot
	 * cut the formatted result.
	 */
	private static InputFilter[] inputFilters = new InputFilter[] {};

	private EditText mEditText;
	private String mMask;
	
	public CnpjCpfMask(String mask, EditText editText) {
		mMask = mask;
		mEditText = editText;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Detached because s.replace below would otherwise fire this watcher again.
		mEditText.removeTextChangedListener(this);

		int selection = mEditText.getSelectionStart();
		int oldLength = mEditText.getText().toString().length();

		s.setFilters(inputFilters);

		String v = s.toString();
		v = unmask(v);
		v = mask(mMask, v);
		
		int newLength = v.length();
		// Example with CPF: typing the fourth digit gives "1234" (length 4, cursor 4), which is
		// masked to "123.4" (length 5), so the cursor moves to 5.
		int newSelection = selection + (newLength - oldLength);

		s.replace(0, s.length(), v);
		
		mEditText.setSelection(newSelection <= 0 ? 0 : newSelection);
		mEditText.addTextChangedListener(this);
	}

	public static String unmask(String value) {
		return value.replaceAll("[\\D]", "");
	}

	public static String mask(String mask, String value) {
		String result = "";

		// Stops when either the mask or the digits run out, so digits beyond the mask's '#' count
		// are dropped and no trailing separator is added: mask(CPF, "12345") yields "123.45".
		for (int i = 0, j = 0; i < mask.length() && j < value.length(); i++) {
			if (mask.charAt(i) == '#') {
				result += value.charAt(j);
				j++;
			} else {
				result += mask.charAt(i);
			}
		}

		return result;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
