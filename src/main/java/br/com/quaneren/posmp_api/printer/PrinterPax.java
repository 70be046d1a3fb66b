/*
 * Prints a bitmap or a line of text on a terminal printer reached through the NeptuneLite device
 * layer, with each job on a new background thread. Each print call first fetches and initialises
 * the printer and page renderer into the shared fields. The worker thread then lays the content
 * out as a one-line page, renders it, queues it, sets gray level 4, checks paper status and only
 * then starts printing. Outcomes go to the optional listener; the one-argument overloads pass a
 * null listener, so those jobs run silently.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.pax.dal.IPrinter;
import com.pax.dal.exceptions.PrinterDevException;
import com.pax.gl.page.IPage;
import com.pax.gl.page.PaxGLPage;
import com.pax.neptunelite.api.NeptuneLiteUser;

public class PrinterPax extends Printer {
    private Context context;
    /**
     * Set by getPrinter on every print call. If that lookup throws, these keep their earlier
     * values (null before any success), and a null makes the job thread throw, which its catch
     * reports as Printer.ERRO_DESCONHECIDO.
     */
    private IPrinter paxPrinter = null;
    private PaxGLPage paxGLPage = null;
    /**
     * This getStatus value is treated as out of paper. The listener then gets
     * Printer.ERRO_SEM_PAPEL and start is never called.
     */
    private static int STATUS_SEM_PAPEL = 2;

    public PrinterPax(Context context) {
        this.context = context;
    }

    /**
     * Refetches the printer and calls init on it before every job, then caches the page renderer.
     * Any exception is only printed, so a failed lookup surfaces later inside the job thread
     * rather than to the caller.
     */
    private void getPrinter() {
        try {
            paxPrinter = NeptuneLiteUser.getInstance().getDal(context).getPrinter();
            paxPrinter.init();
            paxGLPage = PaxGLPage.getInstance(context);
        }catch (Exception e){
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
    public void print(final  Bitmap image, final PrinterListener printerListener) {
        // Runs on the caller's thread, so the fields are assigned before the worker thread reads
        // them.
        getPrinter();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The image becomes the only unit on the only line. The page is rendered with
                    // 400 passed to pageToBitmap, and that rendered bitmap, not the caller's
                    // image, is what reaches the printer.
                    IPage page = paxGLPage.createPage();
                    page.addLine().addUnit(image);
                    Bitmap rotateBitmap = paxGLPage.pageToBitmap(page, 400);
                    paxPrinter.printBitmap(rotateBitmap);
                    paxPrinter.setGray(4);
                    // Status is read after the bitmap is queued and the gray level set, but before
                    // start. An out-of-paper result leaves the job queued and unstarted; every
                    // other status value goes on to start.
                    if (paxPrinter.getStatus() == STATUS_SEM_PAPEL) {
                        if (printerListener != null) {
                            try {
                                printerListener.onError(Printer.ERRO_SEM_PAPEL);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }
                    paxPrinter.start();
                    if (printerListener != null) {
                        try {
                            printerListener.onFinish();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Device errors are reported as Printer.ERRO_DESCONHECIDO, which keeps them distinct
                    // from Printer.ERRO_SEM_PAPEL.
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
    public void print(String s) {
        print(s, null);
    }

    @Override
    public void print(final String str,final PrinterListener printerListener) {
        getPrinter();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IPage page = paxGLPage.createPage();
                    // Same flow as the bitmap overload, except the page holds the text, with 18
                    // passed to addUnit alongside it.
                    page.addLine().addUnit(str, 18);
                    Bitmap rotateBitmap = paxGLPage.pageToBitmap(page, 400);
                    paxPrinter.printBitmap(rotateBitmap);
                    paxPrinter.setGray(4);
                    if (paxPrinter.getStatus() == STATUS_SEM_PAPEL) {
                        if (printerListener != null)
                            try {
                                printerListener.onError(Printer.ERRO_SEM_PAPEL);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        // This return sits outside the unbraced if, so out of paper stops the job
                        // whether or not a listener was given.
                        return;
                    }
                    paxPrinter.start();
                    if (printerListener != null) {
                        try {
                            printerListener.onFinish();
                        } catch (RemoteException e) {
                            e.printStackTrace();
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
