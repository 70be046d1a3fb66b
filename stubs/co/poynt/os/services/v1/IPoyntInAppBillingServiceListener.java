// Stand-in for the Poynt OS SDK: AIDL listener the Poynt store answers a subscriptions query through (JSON).
package co.poynt.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.poynt.os.model.PoyntError;

public interface IPoyntInAppBillingServiceListener extends IInterface {

    void onResponse(String resultJson, PoyntError error, String requestId) throws RemoteException;

    abstract class Stub extends Binder implements IPoyntInAppBillingServiceListener {
        private static final String DESCRIPTOR = "co.poynt.os.services.v1.IPoyntInAppBillingServiceListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
