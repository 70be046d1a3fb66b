// Stand-in for the Poynt OS SDK: AIDL listener the business service answers getBusiness through.
package co.poynt.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.poynt.api.model.Business;
import co.poynt.os.model.PoyntError;

public interface IPoyntBusinessReadListener extends IInterface {

    void onResponse(Business business, PoyntError error) throws RemoteException;

    /**
     * Lacks the onTransact and asInterface that an AIDL-generated Stub has.
     */
    abstract class Stub extends Binder implements IPoyntBusinessReadListener {
        private static final String DESCRIPTOR = "co.poynt.os.services.v1.IPoyntBusinessReadListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
