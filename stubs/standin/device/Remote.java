// Part of the stand-ins for the programs of a POS terminal (package standin.device): what makes a
// stand-in service answer as a service of another process does. The app never holds the service
// object, only its binder, so each call arrives as a transaction carrying the interface token the
// vendor's service checks, and the service calls the app's listeners back by transaction, under the
// vendor's listener token.
package standin.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

final class Remote {

    /** Refuses a transaction whose interface token is not the service's descriptor. */
    static void checkToken(int code, Parcel data, String descriptor) {
        if (code == IBinder.INTERFACE_TRANSACTION) {
            return;
        }
        int position = data.dataPosition();
        data.enforceInterface(descriptor);
        data.setDataPosition(position);
    }

    /** Calls the listener's method number index (0 = first) under its descriptor, with the ints given. */
    static void call(IInterface listener, String descriptor, int index, int... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            for (int arg : args) {
                data.writeInt(arg);
            }
            listener.asBinder().transact(IBinder.FIRST_CALL_TRANSACTION + index, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
