/*
 * Builds TextWatchers that keep an EditText showing a money amount typed as a run of digits, with
 * the last two digits read as cents. MoneyMask rewrites the field on every change through unmask
 * and mask. MoneyMaskWithView reuses that rewrite, then enables or disables a companion view
 * depending on whether the field is empty.
 */
package br.com.melsatix.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Cria objetos MoneyMask para diferentes necessidades.
 *
 */
public class MoneyMaskFactory {

    /**
     * The class holds only static factory and helper methods, so no instances are created.
     */
    private MoneyMaskFactory() {
    }

    public static TextWatcher getInstance(EditText editText) {
        return new MoneyMask(editText);
    }

    public static TextWatcher getInstance(EditText editText, View view) {
        return new MoneyMaskWithView(editText, view);
    }

    public static String unmask(String s) {
        return s.replaceAll("[\\D]", "");
    }

    public static String mask(String digitsStr) {
        // Digits are read as cents: "1234" becomes 12.34 before Util.df formats it.
        double val = Double.parseDouble(digitsStr);
        return Util.df.format(val / 100d);
    }

    private static class MoneyMask implements TextWatcher {
        private static InputFilter[] inputFilters = new InputFilter[] {};
        EditText editText;

        MoneyMask(EditText editText) {
            this.editText = editText;
        }

        public void afterTextChanged(Editable s) {
            editText.removeTextChangedListener(this);

            // Remove quaisquer filtros de entrada do texto
            s.setFilters(inputFilters);

            String str = s.toString();
            String str_unmask = unmask(str);

            // Empty input and all-zero input such as "000" both match, so the field is cleared
            // instead of showing a zero amount.
            if (str_unmask.matches("0*")) {
                s.replace(0, s.length(), "");
            } else {
                String str_mask = mask(str_unmask);
                s.replace(0, s.length(), str_mask);
                // The cursor goes to the end because the formatted text replaces the whole field.
                editText.setSelection(str_mask.length());
            }


            // Reattached only after the rewrite, since replacing s while attached would call this
            // method again.
            editText.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private static class MoneyMaskWithView extends MoneyMask {
        private View view;

        MoneyMaskWithView(EditText editText, View view) {
            super(editText);
            this.view = view;
        }

        public void afterTextChanged(Editable s) {
            // Runs after the base rewrite, so the check sees the final field length, which is zero
            // when the input was cleared for having no non-zero digit.
            super.afterTextChanged(s);

            if (view != null) {
                // An empty field disables the view and any content enables it; a null view skips
                // this step.
                if (editText.length() == 0) {
                    if (view.isEnabled()) {
                        view.setEnabled(false);
                    }
                } else {
                    if (!view.isEnabled()) {
                        view.setEnabled(true);
                    }
                }
            }
        }
    }

}
