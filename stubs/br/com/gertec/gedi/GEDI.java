// Stand-in for the Gertec GEDI SDK: the terminal's device interfaces.
package br.com.gertec.gedi;

import android.content.Context;

import br.com.gertec.gedi.interfaces.IINFO;

public class GEDI {
    private static GEDI instance;
    private final IINFO info = new IINFO();

    public static synchronized GEDI getInstance(Context context) {
        if (instance == null) {
            instance = new GEDI();
        }
        return instance;
    }

    public IINFO getINFO() {
        return info;
    }
}
