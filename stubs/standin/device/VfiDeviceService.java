// Stand-in for the Verifone X990 device service (com.vfi.smartpos.deviceservice), which the app binds
// by intent: it hands out its printer, which queues the JPEG images sent with addImage and prints them
// on startPrint. What it printed is in {@link #printed}; set {@link #outOfPaper} to make startPrint
// answer error 240 (out of paper) instead.
package standin.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import br.com.quaneren.posmp_api.printer.InterfaceDeviceServer;
import br.com.quaneren.posmp_api.printer.InterfacePrinter;
import br.com.quaneren.posmp_api.printer.PrinterListener;

/**
 * Calls reach the service and its printer through onTransact, which checks the token before
 * super.onTransact handles them; setGray is ignored, and startPrint empties the queue whichever
 * way it answers.
 */
public class VfiDeviceService extends InterfaceDeviceServer.Stub {
    public static final String ACTION = "com.vfi.smartpos.device_service";
    public static final String PACKAGE = "com.vfi.smartpos.deviceservice";
    static final String DESCRIPTOR = "com.vfi.smartpos.deviceservice.aidl.IDeviceService";

    public static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());
    public static volatile boolean outOfPaper;

    private final Printer printer = new Printer();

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
    public InterfacePrinter getPrinter() {
        return printer;
    }

    static class Printer extends InterfacePrinter.Stub {
        static final String DESCRIPTOR = "com.vfi.smartpos.deviceservice.aidl.IPrinter";
        static final String LISTENER = "com.vfi.smartpos.deviceservice.aidl.PrinterListener";

        private final List<Bitmap> queued = new ArrayList<>();

        /**
         * Unlike android.os.Binder, which returns the attached interface for a matching
         * descriptor, null here keeps even in-process callers on transactions.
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
        public void setGray(int gray) {
        }

        @Override
        public synchronized void addImage(Bundle format, byte[] imageData) {
            queued.add(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
        }

        @Override
        public synchronized void startPrint(PrinterListener listener) throws RemoteException {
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
