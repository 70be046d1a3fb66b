/*
 * Drives the GPOS700 printer through IPrinterGetec, whose object is created on a background thread
 * at construction. Each print call starts its own thread and waits in aguardarImpressora until
 * that object exists or its creation has ended. It then checks the printer status and runs
 * printInit, the print command, a paper feed and printFinish in that order. Results reach the
 * optional PrinterListener as onFinish or as an error mapped to Printer.ERRO_SEM_PAPEL or
 * Printer.ERRO_DESCONHECIDO; only the bitmap and plain-text prints have bodies.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;

//IPrinterGetec é a classe de impressão.

public class PrinterGertec extends Printer {
    private Context context;
    /**
     * volatile because the init thread writes it while print threads read it in a loop; without it
     * a waiting thread might never see the assignment.
     */
    private volatile IPrinterGetec printer3ia = null;
    /**
     * Set in a finally block, so it turns true even when the IPrinterGetec constructor throws,
     * which lets waiting print threads leave their loop.
     */
    private volatile boolean initDone = false;
    /**
     * Raw status codes as filled in by getPrinterStatus, distinct from the listener codes; this
     * ERRO_SEM_PAPEL hides the inherited constant, which is why listener calls write
     * Printer.ERRO_SEM_PAPEL.
     */
    private static int ERRO_GENERICO = 6;
    private static int SEM_ERRO = 0;
    private static int ERRO_SEM_PAPEL = 138;
    private static int ERRO_SUPERAQUECIMENTO = 139;

    private PrinterGertec() {
    }

    public PrinterGertec(Context context) {
        this.context = context;

         // IPrinterGetec is created off the caller's thread, so printer3ia stays null until that
         // thread assigns it. Both print methods wait for that thread to finish before using it.
         Thread thread = new Thread(new Runnable() {
            @Override public void run()
            {
                try {
                    printer3ia = new IPrinterGetec(context);
                } finally {
                    initDone = true;
                }
            }
        });
        // The constructor returns immediately without keeping a reference to this thread.
        thread.start();
    }

    /**
     * Yields until the constructor's thread has assigned printer3ia or finished. When it made no
     * printer, the listener gets ERRO_DESCONHECIDO and false comes back.
     */
    private boolean aguardarImpressora(PrinterListener printerListener) {
        // Spins with Thread.yield rather than blocking, so each waiting print thread stays
        // runnable until the init thread finishes.
        while(printer3ia == null && !initDone){
            Thread.yield();
        }
        if (printer3ia == null && printerListener != null) {
            try {
                printerListener.onError(Printer.ERRO_DESCONHECIDO);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return printer3ia != null;
    }

    @Override
    public void print(Bitmap image) {
        print(image, null);
    }

    @Override
    public void print(final Bitmap image, final PrinterListener printerListener) {
        new Thread(new Runnable() {
            @Override
            public void run()
            {

                if (!aguardarImpressora(printerListener))
                    return;

                // Single-element array used as an out-parameter that getPrinterStatus fills.
                int[] status = new int[1];
                try {
                    printer3ia.getPrinterStatus(status);

                    // Any nonzero status aborts the image print before anything is sent: 138 is
                    // reported as Printer.ERRO_SEM_PAPEL, while any other value, such as 6 or 139,
                    // is reported as ERRO_DESCONHECIDO.
                    if(status[0] != SEM_ERRO ){
                        if(printerListener != null){
                            try {
                                printerListener.onError(status[0] == ERRO_SEM_PAPEL ? Printer.ERRO_SEM_PAPEL : Printer.ERRO_DESCONHECIDO);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }

                    printer3ia.printInit();
                    // The bitmap's own width and height are passed, so the image is sent at its
                    // current size without scaling.
                    printer3ia.printImageBase( image, image.getWidth(), image.getHeight(), 1, 0);
                    // Advances the paper after the content, before printFinish closes the job.
                    printer3ia.printPaper(10);

                    printer3ia.printFinish();

                    if (printerListener != null) {
                        printerListener.onFinish();
                    }
                } catch (RemoteException e) {
                    // Only RemoteException is caught here, so other runtime exceptions end the
                    // thread without any listener call.
                    e.printStackTrace();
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
    public void print(String text) {
        print(text, null);
    }

    @Override
    public void print(final String text, final PrinterListener printerListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!aguardarImpressora(printerListener))
                    return;

                try {

                    int[] status = new int[1];
                    printer3ia.getPrinterStatus(status);
                    // Unlike the image path, the text path stops only on status 138; any other
                    // nonzero status still goes on to print.
                    if(status[0] == ERRO_SEM_PAPEL) {
                            if (printerListener != null) {
                                try {
                                    printerListener.onError(Printer.ERRO_SEM_PAPEL);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                    }
                    printer3ia.printInit();
                    // Every text is printed centered at size 15 with both flags false, whatever
                    // its content, and newlines are passed through to printString unchanged.
                    printer3ia.printString(text,15, IPrinterGetec.Align.CENTER,false, false);
                    printer3ia.printPaper(10);
                    printer3ia.printFinish();


                    if (printerListener != null) {
                        printerListener.onFinish();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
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
