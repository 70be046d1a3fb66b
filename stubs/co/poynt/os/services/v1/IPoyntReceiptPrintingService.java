// Stand-in for the Poynt OS SDK: AIDL receipt printing service.
package co.poynt.os.services.v1;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import co.poynt.os.model.PrinterStatus;

public interface IPoyntReceiptPrintingService extends IInterface {

    void printBitmap(String jobId, Bitmap bitmap, IPoyntReceiptPrintingServiceListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IPoyntReceiptPrintingService {
        private static final String DESCRIPTOR = "co.poynt.os.services.v1.IPoyntReceiptPrintingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** A binder of this process gives its own service; any other binder gets the stand-in Proxy. */
        public static IPoyntReceiptPrintingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPoyntReceiptPrintingService) {
                return (IPoyntReceiptPrintingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Stands in for the terminal's receipt printer: what it printed is in {@link #printed}; set {@link #outOfPaper} to make it fail jobs. */
        public static class Proxy implements IPoyntReceiptPrintingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());
            public static volatile boolean outOfPaper;

            @Override
            public void printBitmap(String jobId, Bitmap bitmap, IPoyntReceiptPrintingServiceListener listener) throws RemoteException {
                if (outOfPaper || bitmap == null) {
                    listener.printFailed(new PrinterStatus());
                } else {
                    printed.add(bitmap);
                    listener.printQueued();
                }
            }
        }
    }
}
