/*
 * Prints bitmaps for the MODELO_ELGIN terminal through the PrinterBitmapUtil helper library.
 * print(Bitmap) forwards with a null listener, and the two-argument form runs the print on a new
 * thread and reports the outcome to the listener; every other override has an empty body.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.wizarpos.htmllibrary.PrinterBitmapUtil;

public class PrinterElgin extends Printer {
    private Context context;

    /**
     * Keeps outside code from creating an instance without a Context.
     */
    private PrinterElgin(){

    }

    public PrinterElgin(Context context) {
        this.context = context;
    }

    @Override
    public void print(Bitmap image) {
        print(image, null);
    }

    @Override
    public void print(final Bitmap image, final br.com.quaneren.posmp_api.printer.PrinterListener printerListener) {
        // One new thread per call, so the method returns before printing ends and separate calls
        // run on separate threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PrinterBitmapUtil.printBitmap(image, 0, 1);
                    
                    // onFinish is reached only when printBitmap returned without throwing.
                    if (printerListener != null) {
                        printerListener.onFinish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a RemoteException thrown by onFinish itself, is
                    // reported as ERRO_DESCONHECIDO; a failure of that onError call is only
                    // logged.
                    if (printerListener != null) {
                        try {
                            printerListener.onError(Printer.ERRO_DESCONHECIDO);
                        } catch (RemoteException re) {
                            re.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public void print(Bitmap image, String text, int fontSize) {

    }

    @Override
    public void print(String text) {
        print(text, null);
    }

    @Override
    public void print(String text, PrinterListener printerListener) {

    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void eject() {

    }

    @Override
    public void printServiceConnection() {

    }
}
