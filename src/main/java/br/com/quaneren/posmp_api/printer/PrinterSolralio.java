/*
 * Prints bitmaps through a device service reached over Android service binding. The constructor
 * binds the service; once onServiceConnected runs, the printer field is filled and set to gray 7.
 * Until then, every bitmap print reports Printer.ERRO_DESCONHECIDO at once. A bitmap job scales
 * the image, encodes it as JPEG bytes, adds it to the service with its size, and starts printing.
 * The service's callbacks are forwarded to the caller's listener, or to a logging listener when
 * none is given.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrinterSolralio extends Printer {
    /**
     * This service error code maps to the listener's Printer.ERRO_SEM_PAPEL; any other code becomes
     * Printer.ERRO_DESCONHECIDO.
     */
    private static int ERRO_SEM_PAPEL = 240;
    Context context;
    InterfaceDeviceServer deviceService;
    InterfacePrinter printer;

    public PrinterSolralio(Context context) {
        this.context = context;

        Intent intent = new Intent();
        intent.setAction(EstadoPrinter.strAction);
        intent.setPackage(EstadoPrinter.strPackage);
        // BIND_AUTO_CREATE starts the service if needed. The boolean only says whether binding was
        // accepted; the connection itself arrives later through onServiceConnected, so printer is
        // still null when the constructor returns.
        boolean bindService = context.bindService(intent, conexaoService, Context.BIND_AUTO_CREATE);
        if (bindService) {
            Log.e("conexaoService = ", "Sucesso");
        } else {
            Log.e("conexaoService = ", "Falha");
        }
    }


    /**
     * Leaves context null and binds nothing, so an instance made this way keeps printer null.
     */
    private PrinterSolralio() {
    }

    private ServiceConnection conexaoService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A RemoteException here is only printed. It leaves printer null, or set but without
            // the gray change if only setGray failed.
            try {
                deviceService = InterfaceDeviceServer.Stub.asInterface(service);
                printer = deviceService.getPrinter();
                printer.setGray(7);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    /**
     * Used only when print gets no listener, so the service still has a callback; it just logs the
     * outcome.
     */
    class MyListener extends PrinterListener.Stub {
        MyListener() {

        }

        @Override
        public void onError(int callingPid) throws RemoteException {
            Log.e("print error,errno: ", String.valueOf(callingPid));
        }

        @Override
        public void onFinish() throws RemoteException {
            Log.e("print finished", "");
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
    public void print(Bitmap bitmap, final PrinterListener printerListener) {
        if (printer == null) {
            notificarErro(printerListener);
            return;
        }
        try {
            // Width is forced to 380 while height stays as given, so an image of any other width
            // is stretched or squeezed horizontally; for example, 760x200 becomes 380x200.
            bitmap = Bitmap.createScaledBitmap(bitmap, 380, bitmap.getHeight(), false);
            byte[] data = null;
            try {
                InputStream ims = bitmap2InputStream(bitmap);
                // On the in-memory stream, available returns the whole remaining length, so one
                // read fills the array with all the JPEG bytes. An IOException is rethrown
                // unchecked and escapes this method, since only RemoteException is caught below.
                data = new byte[ims.available()];
                ims.read(data);
                ims.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Bundle bd = new Bundle();
            bd.putInt("offset", 0);
            bd.putInt("width", bitmap.getWidth());
            bd.putInt("height", bitmap.getHeight());
            printer.addImage(bd, data);
            if(printerListener != null) {
                printer.startPrint(new PrinterListener.Stub() {
                    @Override
                    public void onFinish() throws RemoteException {
                        printerListener.onFinish();
                    }

                    @Override
                    public void onError(int i) throws RemoteException {
                        if (i == ERRO_SEM_PAPEL) {
                            printerListener.onError(Printer.ERRO_SEM_PAPEL);
                        } else {
                            printerListener.onError(Printer.ERRO_DESCONHECIDO);
                        }
                    }
                });
            }else{
                printer.startPrint(new MyListener());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            notificarErro(printerListener);
        }
    }

    /**
     * Null-safe error report used both when the service is unconnected and when a service call
     * fails. It always sends Printer.ERRO_DESCONHECIDO and only prints a RemoteException thrown by
     * the listener.
     */
    private void notificarErro(PrinterListener printerListener) {
        if (printerListener == null) {
            return;
        }
        try {
            printerListener.onError(Printer.ERRO_DESCONHECIDO);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into memory and wraps the bytes for reading; no
     * file is touched.
     */
    public static InputStream bitmap2InputStream(Bitmap bm){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    @Override
    public void print(String s) {
        print(s, null);
    }

    @Override
    public void print(String s, PrinterListener printerListener) {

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
