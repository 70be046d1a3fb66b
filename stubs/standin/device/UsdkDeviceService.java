// Stand-in for the Ingenico usdk device service (com.usdk.apiservice, APOS A8 and DX8000), which the
// app binds by intent: a client registers, then gets the printer, which queues images (JPEG) and
// lines of text and prints them on startPrint. What it printed is in {@link #printed} (a Bitmap per
// image, a String per line); set {@link #outOfPaper} to make startPrint answer error 240 (out of
// paper) instead.
package standin.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import br.com.quaneren.posmp_api.printer.InterfaceDeviceServerIngenico;
import br.com.quaneren.posmp_api.printer.InterfacePrinterIngenico;
import br.com.quaneren.posmp_api.printer.OnPrintListenerIngenico;

/**
 * Calls reach the service and its printer through onTransact, which checks the token before
 * super.onTransact handles them; startPrint empties the queue either way, then answers the
 * listener's second method with 240 or its first with no arguments.
 */
public class UsdkDeviceService extends InterfaceDeviceServerIngenico.Stub {
    public static final String ACTION = "com.usdk.apiservice";
    public static final String PACKAGE = "com.usdk.apiservice";
    static final String DESCRIPTOR = "com.usdk.apiservice.aidl.UDeviceService";

    public static final List<Object> printed = Collections.synchronizedList(new ArrayList<Object>());
    public static volatile boolean outOfPaper;

    private final Printer printer = new Printer();
    private final List<IBinder> clients = new ArrayList<>();

    /**
     * Android's Binder returns the attached interface when the descriptor matches, but this stub
     * returns null, so even an in-process caller goes through transactions.
     */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        Remote.checkToken(code, data, DESCRIPTOR);
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public synchronized void register(Bundle param, IBinder client) {
        clients.add(client);
    }

    /** The printer is handed out to registered clients only. */
    @Override
    public synchronized IBinder getPrinter() {
        return clients.isEmpty() ? null : printer;
    }

    static class Printer extends InterfacePrinterIngenico.Stub {
        static final String DESCRIPTOR = "com.usdk.apiservice.aidl.printer.UPrinter";
        static final String LISTENER = "com.usdk.apiservice.aidl.printer.OnPrintListener";

        private final List<Object> queued = new ArrayList<>();

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Remote.checkToken(code, data, DESCRIPTOR);
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public synchronized void addText(int align, String text) {
            queued.add(text);
        }

        @Override
        public synchronized void addImage(int align, byte[] imageData) {
            queued.add(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
        }

        @Override
        public void setYSpace(int space) {
        }

        @Override
        public void setAscSize(int size) {
        }

        @Override
        public void setAscScale(int scale) {
        }

        @Override
        public void setHzSize(int size) {
        }

        @Override
        public void setHzScale(int scale) {
        }

        @Override
        public void setPrnGray(int gray) {
        }

        @Override
        public void feedLine(int lines) {
        }

        @Override
        public void cutPaper() {
        }

        @Override
        public synchronized void startPrint(OnPrintListenerIngenico listener) throws RemoteException {
            if (outOfPaper) {
                queued.clear();
                Remote.call(listener, LISTENER, 1, 240);
            } else {
                printed.addAll(queued);
                queued.clear();
                Remote.call(listener, LISTENER, 0);
            }
        }
    }
}
