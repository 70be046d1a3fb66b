/*
 * Per-build UI hooks: the continue control is enabled or disabled as asked, while the report hook
 * does nothing.
 */
package br.com.melsatix;

import android.view.View;

public class Flavor
{
    public static final String HOST = "https://www.pos-vendor.example";

    public static void setContinuarEnabled(View view, boolean b)
    {
        view.setEnabled(b);
    }

    public static void setRelatorioEnabled(View view, boolean b)
    {
    }
}
