/*
 * Prints on Ingenico A8 and DX8000 terminals through the usdk device service, which the
 * constructor binds over AIDL. When the binding connects, conexaoService registers with the
 * service, stores the printer interface in printer3ia and applies the normal font. Until then
 * printer3ia is null, and the listener-taking prints report ERRO_DESCONHECIDO. Each print runs on
 * its own thread, queues image data or text lines, then calls startPrint with a stub that maps
 * device error codes to the Printer codes. open, close and eject have empty bodies.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrinterIngenico extends Printer {
    private Context context;
    /**
     * Null until onServiceConnected assigns it; that callback runs on the main thread while the
     * print threads read this field.
     */
    private InterfacePrinterIngenico printer3ia;
    private InterfaceDeviceServerIngenico deviceService3ia;
    /**
     * Device-side no-paper code received in OnPrintListenerIngenico.onError; it hides
     * Printer.ERRO_SEM_PAPEL, so listener calls spell out Printer.ERRO_SEM_PAPEL.
     */
    private static final int ERRO_SEM_PAPEL = 240;
    /**
     * Presets for setFontSpec; within this class only FONT_SIZE_NORMAL is applied, once per
     * connection.
     */
    private static final int FONT_SIZE_SMALL = 0;
    private static final int FONT_SIZE_NORMAL = 1;
    private static final int FONT_SIZE_LARGE = 2;

    /*
     * This class defines the command code of printer.
     */
    public interface ASCSize {
        int DOT5x7 = 1;
        int DOT7x7 = 2;
        int DOT16x8 = 3;
        int DOT24x12 = 4;
        int DOT24x8 = 5;
        int DOT32x12 = 6;
    }



    /*
     * This class defines the command code of printer.
     */
    public interface HZSize {
        int DOT16x16 = 1;
        int DOT24x16 = 3;
        int DOT24x24 = 2;
        int DOT32x24 = 4;
    }

    public interface HZScale {
        int SC1x1 = 1;
        /**
         * Scale codes are not ordered by size, for example SC2x1 is 0x02 while SC1x2 is 0x04, so
         * choose them by name rather than by numeric value.
         */
        int SC1x2 = 0x04;
        int SC1x3 = 0x06;
        int SC2x1 = 0x02;
        int SC2x2 = 0x05;
        int SC2x3 = 0x07;
        int SC3x1 = 0x08;
        int SC3x2 = 0x09;
        int SC3x3 = 0x0A;
    }

    public interface ASCScale {
        int SC1x1 = 1;
        int SC1x2 = 0x04;
        int SC1x3 = 0x06;
        int SC2x1 = 0x02;
        int SC2x1SP = 0x03;
        int SC2x2 = 0x05;
        int SC2x3 = 0x07;
        int SC3x1 = 0x08;
        int SC3x2 = 0x09;
        int SC3x3 = 0x0A;
    }


    public PrinterIngenico(Context context) {
        this.context = context;

        // Binding only starts here; the connection arrives later through conexaoService, so a
        // print issued right after construction can still find printer3ia null.
        printServiceConnection();
    }

    @Override
    public void print(Bitmap image) {
        print(image, null);
    }

    @Override
    public void print(final Bitmap image, final PrinterListener printerListener) {
        new Thread(new Runnable() {
            public void run() {
                // Every image is resized to 380 pixels wide while keeping its original height, so
                // proportions change; for example a 576x200 bitmap becomes 380x200.
                Bitmap image2 = Bitmap.createScaledBitmap(image, 380, image.getHeight(), false);

                try {
                    // Throwing here sends an unavailable printer into the catch below, which
                    // reports ERRO_DESCONHECIDO to the listener.
                    if (printer3ia == null) {
                        throw new RemoteException("Impressora indisponível");
                    }
                    PrinterHelperIngenico.addBitmap(printer3ia, image2);
                    // startPrint runs the slices queued by addBitmap; its outcome arrives later
                    // through this stub, not through the catch block of this thread.
                    printer3ia.startPrint(new OnPrintListenerIngenico.Stub() {
                        @Override
                        public void onFinish() throws RemoteException {
                            if (printerListener != null) {
                                try {
                                    printerListener.onFinish();
                                } catch (RemoteException re) {
                                    re.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode) throws RemoteException {
                            if (printerListener != null) {
                                // Device code 240 becomes Printer.ERRO_SEM_PAPEL (1); every other
                                // code becomes ERRO_DESCONHECIDO (0).
                                if (errorCode == ERRO_SEM_PAPEL) {
                                    try {
                                        printerListener.onError(Printer.ERRO_SEM_PAPEL);
                                    } catch (RemoteException re) {
                                        re.printStackTrace();
                                    }
                                } else {
                                    try {
                                        printerListener.onError(Printer.ERRO_DESCONHECIDO);
                                    } catch (RemoteException re) {
                                        re.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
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
    public void print(String text) {
        print(text, null);
    }

    @Override
    public void print(final String text, final PrinterListener printerListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each newline-separated piece becomes its own addText call; an empty text
                    // gives one empty line, and split drops trailing empty pieces, so "a\n\n"
                    // yields only "a".
                    String[] linhas = text.split("\n");

                    if (printer3ia == null) {
                        throw new RemoteException("Impressora indisponível");
                    }
                    // Resets the ASCII size to DOT24x12 before each text job, the same size the
                    // normal font preset sets on connection.
                    printer3ia.setAscSize(ASCSize.DOT24x12);
                    for (String linha : linhas) {
                        printer3ia.addText(0, linha);
                    }

                    printer3ia.startPrint(new OnPrintListenerIngenico.Stub() {
                        @Override
                        public void onFinish() throws RemoteException {
                            if (printerListener != null) {
                                try {
                                    printerListener.onFinish();
                                } catch (RemoteException re) {
                                    re.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode) throws RemoteException {
                            if (printerListener != null) {
                                if (errorCode == ERRO_SEM_PAPEL) {
                                    try {
                                        printerListener.onError(Printer.ERRO_SEM_PAPEL);
                                    } catch (RemoteException re) {
                                        re.printStackTrace();
                                    }
                                } else {
                                    try {
                                        printerListener.onError(Printer.ERRO_DESCONHECIDO);
                                    } catch (RemoteException re) {
                                        re.printStackTrace();
                                    }
                                }
                            }
                        }
                    });

                    // Issued right after startPrint returns, independently of the stub callbacks;
                    // a RemoteException here is reported as ERRO_DESCONHECIDO even when the print
                    // itself goes on to finish.
                    printer3ia.cutPaper();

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
    public void print(final Bitmap image, final String text, final int fontSize) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This overload takes no listener, so its outcomes are only logged.
                    String[] linhas = text.split("\n");

                    if (printer3ia == null) {
                        throw new RemoteException("Impressora indisponível");
                    }
                    // The image is optional here; with null only the text lines are queued.
                    if (image != null) {
                        Bitmap image2 = Bitmap.createScaledBitmap(image, 380, image.getHeight(), false);

                        InputStream inputStream = null;
                        try {
                            // The scaled image is JPEG-encoded at quality 100 and added as one
                            // image entry, unlike the sliced data used by print(Bitmap,
                            // PrinterListener).
                            inputStream = bitmap2InputStream(image2);
                            // available() returns the whole remaining length because the stream is
                            // a ByteArrayInputStream over the full encoding, so one read fills the
                            // array.
                            byte[] bytesArray = new byte[inputStream.available()];

                            inputStream.read(bytesArray);
                            inputStream.close();

                            printer3ia.addImage(1, bytesArray);
                        } catch (IOException e) {
                            // The outer catch handles only RemoteException, so this unchecked
                            // rethrow ends the thread.
                            throw new RuntimeException(e);
                        }
                    }

                    // Gray level 6 is set on this path only; the other print methods do not call
                    // setPrnGray.
                    printer3ia.setPrnGray(6);
                    for (String linha : linhas) {
                        printer3ia.addText(0, linha);
                    }
                    // Feeds 7 lines after the text before the print starts.
                    printer3ia.feedLine(7);

                    printer3ia.startPrint(new OnPrintListenerIngenico.Stub() {
                        @Override
                        public void onFinish() throws RemoteException {
                            Log.e("print finished", "");
                        }

                        @Override
                        public void onError(int errorCode) throws RemoteException {
                            Log.e("print error: ", String.valueOf(errorCode));
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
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

        Intent intent = new Intent();
        intent.setAction("com.usdk.apiservice");
        intent.setPackage("com.usdk.apiservice");
        // BIND_AUTO_CREATE starts the service when needed; the result only says whether the bind
        // request was accepted, and printer3ia is filled later in onServiceConnected.
        boolean result = context.bindService(intent, conexaoService,  Context.BIND_AUTO_CREATE);
        if (result) {
            Log.e("conexaoService = " , "Sucesso");
        } else {
            Log.e("conexaoService = " , "Falha");
        }
    }

    private ServiceConnection conexaoService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                deviceService3ia = InterfaceDeviceServerIngenico.Stub.asInterface(service);
                // The service is registered before getPrinter is asked for; if either call throws,
                // printer3ia stays null and the prints report ERRO_DESCONHECIDO.
                deviceService3ia.register(null, new Binder());
                printer3ia = InterfacePrinterIngenico.Stub.asInterface(deviceService3ia.getPrinter());
                // Applies the normal preset, DOT24x12 ASCII at 1x1 scale, once per connection.
                setFontSpec(FONT_SIZE_NORMAL);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    public static InputStream bitmap2InputStream(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent pixels lose their transparency in the encoded
        // bytes.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Must run after printer3ia is assigned, as onServiceConnected does; a value matching no case
     * leaves the font settings unchanged.
     */
    private void setFontSpec(int fontSize) throws RemoteException {
        switch (fontSize) {
            case FONT_SIZE_SMALL:
                printer3ia.setHzSize(ASCSize.DOT5x7);
                printer3ia.setHzScale(HZScale.SC1x1);
                printer3ia.setAscSize(ASCSize.DOT16x8);
                printer3ia.setAscScale(ASCScale.SC1x1);
                break;
            case FONT_SIZE_NORMAL:
                printer3ia.setHzSize(ASCSize.DOT7x7);
                printer3ia.setHzScale(HZScale.SC1x1);
                printer3ia.setAscSize(ASCSize.DOT24x12);
                printer3ia.setAscScale(ASCScale.SC1x1);
                break;
            case FONT_SIZE_LARGE:
                printer3ia.setHzSize(ASCSize.DOT7x7);
                printer3ia.setHzScale(HZScale.SC1x2);
                printer3ia.setAscSize(ASCSize.DOT24x12);
                printer3ia.setAscScale(ASCScale.SC1x2);
                break;
        }
    }
}
