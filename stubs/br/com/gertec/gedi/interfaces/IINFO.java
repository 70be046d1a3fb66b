// Stand-in for the Gertec GEDI SDK (an interface there, a class here): terminal information.
package br.com.gertec.gedi.interfaces;

import android.os.Build;

import br.com.gertec.gedi.enums.GEDI_INFO_e_ControlNumber;
import br.com.gertec.gedi.exceptions.GediException;

public class IINFO {

    /** The stand-in terminal's serial number is the device's. */
    public String ControlNumberGet(GEDI_INFO_e_ControlNumber number) throws GediException {
        return Build.SERIAL;
    }
}
