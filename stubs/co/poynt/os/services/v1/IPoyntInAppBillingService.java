// Stand-in for the Poynt OS SDK: AIDL in-app billing service of the Poynt store.
package co.poynt.os.services.v1;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPoyntInAppBillingService extends IInterface {

    void getSubscriptions(String packageName, String requestId, IPoyntInAppBillingServiceListener listener) throws RemoteException;

    Bundle getBillingIntent(String packageName, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IPoyntInAppBillingService {
        private static final String DESCRIPTOR = "co.poynt.os.services.v1.IPoyntInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** A binder of this process gives its own service; any other binder gets the stand-in Proxy. */
        public static IPoyntInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPoyntInAppBillingService) {
                return (IPoyntInAppBillingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Stands in for the Poynt store: the app has no subscription (unpaid) and no purchase can be started. */
        public static class Proxy implements IPoyntInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void getSubscriptions(String packageName, String requestId, IPoyntInAppBillingServiceListener listener) throws RemoteException {
                listener.onResponse("{\"count\":0,\"start\":0,\"list\":[]}", null, requestId);
            }

            @Override
            public Bundle getBillingIntent(String packageName, Bundle extras) throws RemoteException {
                return new Bundle();
            }
        }
    }
}
