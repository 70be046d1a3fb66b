package com.ixbefen.sat.comunica;

import android.content.Context;

import tanca.libsat.CONSTANTS;
import tanca.libsat.JavaUSB;

/**
 * Reaches the SAT over USB bulk transfers through tanca.libsat.JavaUSB: the first device with its
 * vendor ID, the command followed by '|' and ETX, and the reply up to a lone ETX.
 */
public class CanalUSB implements Canal {
    /**
     * The channel does not know which command it carries, so each read may wait as long as the
     * slowest command (activation). A reply ends at its ETX, so this only bounds a silent device.
     */
    private static final int TIMEOUT = CONSTANTS.TIMER_ATIVARSAT;

    private Context context;

    public CanalUSB(Context context) {
        this.context = context;
    }

    @Override
    public String envia(String envio, int idRequisicao) {
        JavaUSB usb = new JavaUSB(context);
        usb.setSendData(envio);
        usb.setTimeout(TIMEOUT);
        if (!usb.openDevice())
            return null;
        // Runs on the caller's thread: claim, send and receive.
        usb.run();
        String resposta = usb.getRecvData();
        usb.closeDevice();
        return resposta;
    }
}
