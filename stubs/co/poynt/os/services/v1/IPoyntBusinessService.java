// Stand-in for the Poynt OS SDK: AIDL business service (merchant data).
package co.poynt.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.poynt.api.model.Business;

public interface IPoyntBusinessService extends IInterface {

    void getBusiness(IPoyntBusinessReadListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IPoyntBusinessService {
        private static final String DESCRIPTOR = "co.poynt.os.services.v1.IPoyntBusinessService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** A binder of this process gives its own service; any other binder gets the stand-in Proxy. */
        public static IPoyntBusinessService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPoyntBusinessService) {
                return (IPoyntBusinessService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Stands in for the Poynt business service: answers with the merchant's business. */
        public static class Proxy implements IPoyntBusinessService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void getBusiness(IPoyntBusinessReadListener listener) throws RemoteException {
                listener.onResponse(new Business(), null);
            }
        }
    }
}
