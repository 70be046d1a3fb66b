/*
 * Returns the device serial number, choosing the source by the reported hardware model; the
 * constants hold model strings that are compared against Build.MODEL.
 */
package br.com.quaneren.posmp_api;

import android.content.Context;
import android.os.Build;

import br.com.gertec.gedi.GEDI;
import br.com.gertec.gedi.enums.GEDI_INFO_e_ControlNumber;
import br.com.gertec.gedi.exceptions.GediException;

public class InfoTerminal {

    public static final String MODELO_N910 = "N910";
    public static final String MODELO_PAX_A920 = "A920";
    public static final String MODELO_PAX_A910 = "A910";
    public static final String MODELO_X990 = "X990";
    public static final String MODELO_GERTEC_700 = "GPOS700";
    public static final String MODELO_INGENICO_A8 = "APOS A8OVS";
    public static final String MODELO_CARBON_10 = "Solralio Carbon-10";
    public static final String MODELO_CARBON_8 = "Solralio Carbon-08";


    public static String getSerialNumber(Context context) {
        String mynumber = null;

        // This is an exact, case-sensitive match. Only a model string equal to this constant takes
        // the GEDI path, and every other model reads Build.SERIAL.
        if (Build.MODEL.equals(InfoTerminal.MODELO_GERTEC_700)) {

            // Fabricante Gertec

            try {
                GEDI gedi = GEDI.getInstance(context);
                mynumber = gedi.getINFO().ControlNumberGet(GEDI_INFO_e_ControlNumber.SN);
            } catch (GediException e) {
                // If GEDI fails, the stack trace is printed and the method returns null, so
                // callers must handle a null serial.
                e.printStackTrace();
            }

        } else {
            mynumber = Build.SERIAL;
        }
        return mynumber;
    }

}
