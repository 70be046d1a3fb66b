// Stand-in for the Poynt OS SDK: AIDL listener the receipt printing service reports a job through.
package co.poynt.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.poynt.os.model.PrinterStatus;

public interface IPoyntReceiptPrintingServiceListener extends IInterface {

    void printQueued() throws RemoteException;

    void printFailed(PrinterStatus status) throws RemoteException;

    abstract class Stub extends Binder implements IPoyntReceiptPrintingServiceListener {
        private static final String DESCRIPTOR = "co.poynt.os.services.v1.IPoyntReceiptPrintingServiceListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
