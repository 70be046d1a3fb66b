/*
 * Drives a printer through a vendor SDK object, printing a bitmap or a string on a new background
 * thread per call. Each job busy-waits with Thread.yield until the printer stops processing, then
 * checks for paper. It sends the content, starts printing with a 120 micro-feed, and waits again
 * until processing ends before calling onFinish. Bitmap jobs pass through a PNG file on external
 * storage and hold a lock on the class for the whole job; text jobs hand the string over directly
 * and take no lock. Outcomes reach the optional listener as onFinish, Printer.ERRO_SEM_PAPEL or
 * Printer.ERRO_DESCONHECIDO.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.RemoteException;

import com.perto.pos.perto_sdk.PertoPrinter;

import java.io.FileOutputStream;
import java.io.IOException;

public class PrinterPerto extends Printer {
    private Context context;
    /**
     * Obtained once in the constructor and reused by every job of this instance.
     */
    PertoPrinter pertoPrinter;

    public PrinterPerto(Context context) {
        this.context = context;
        pertoPrinter = PertoPrinter.getInstance();
        // Contrast 160 is applied once at construction. A failure is only printed, and
        // construction still completes.
        try {
            pertoPrinter.setContrast(160);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void printServiceConnection() {

    }

    @Override
    public void open() {

    }

    @Override
    public void print(Bitmap bitmap) {
        print(bitmap, null);
    }

    @Override
    public void print(final Bitmap image, final PrinterListener printerListener) {
        new Thread(new Runnable() {
            public void run() {
                // Locking on the class object rather than the instance serialises bitmap jobs
                // across all instances, which keeps them from writing the same temp.png at once.
                // Threads queue here before they even start waiting on the printer.
                synchronized (PrinterPerto.class) {
                try {
                    // Spins, yielding the CPU, until any earlier job finishes. There is no
                    // timeout, so a printer that stays busy keeps this thread, and the class lock,
                    // held.
                    while (pertoPrinter.isProcessing()) {
                        Thread.yield();
                    }
                    // Without paper, the listener gets Printer.ERRO_SEM_PAPEL and nothing is sent
                    // to the printer.
                    if (pertoPrinter.isPaperPresent()) {


                        // Fixed file name at the external storage root, so each bitmap job
                        // overwrites the previous job's file.
                        String path = Environment.getExternalStorageDirectory().toString() + "/temp.png";
                        try (FileOutputStream out = new FileOutputStream(path)) {
                            // PNG is lossless, so the quality value 100 has no effect.
                            // Try-with-resources closes the stream before the SDK reads the file.
                            // A write failure reports Printer.ERRO_DESCONHECIDO and ends the job
                            // without printing.
                            image.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (printerListener != null) {
                                try {
                                    printerListener.onError(Printer.ERRO_DESCONHECIDO);
                                } catch (RemoteException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            return;
                        }

                        pertoPrinter.printImage(path);
                        pertoPrinter.startPrinting();
                        // The 120 micro-feed is issued after startPrinting. The second wait then
                        // holds onFinish back until the printer no longer reports processing.
                        pertoPrinter.microFeed(120);
                        while (pertoPrinter.isProcessing()) {
                            Thread.yield();
                        }
                        if (printerListener != null) {
                            try {
                                printerListener.onFinish();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (printerListener != null) {
                            try {
                                printerListener.onError(Printer.ERRO_SEM_PAPEL);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, from the SDK or elsewhere, is reported as Printer.ERRO_DESCONHECIDO.
                    e.printStackTrace();
                    if (printerListener != null) {
                        try {
                            printerListener.onError(Printer.ERRO_DESCONHECIDO);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                }
            }
        }).start();
    }

    @Override
    public void print(String s) {
        print(s, null);
    }

    @Override
    public void print(final String str, final PrinterListener printerListener) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Same waiting and paper check as the bitmap path, but without the class lock.
                    while (pertoPrinter.isProcessing()) {
                        Thread.yield();
                    }
                    if (pertoPrinter.isPaperPresent()) {
                        // The string goes straight to prepareText; this path writes no file.
                        pertoPrinter.prepareText(str);
                        pertoPrinter.startPrinting();
                        pertoPrinter.microFeed(120);
                        while (pertoPrinter.isProcessing()) {
                            Thread.yield();
                        }
                        if (printerListener != null) {
                            try {
                                printerListener.onFinish();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (printerListener != null) {
                            try {
                                printerListener.onError(Printer.ERRO_SEM_PAPEL);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (printerListener != null) {
                        try {
                            printerListener.onError(Printer.ERRO_DESCONHECIDO);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public void print(Bitmap bitmap, String s, int i) {

    }

    @Override
    public void close() {

    }

    @Override
    public void eject() {

    }
}
