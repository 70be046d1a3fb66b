// Stand-in for the Poynt OS SDK: AIDL session service (who is logged in on the terminal).
package co.poynt.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPoyntSessionService extends IInterface {

    void getCurrentUser(IPoyntSessionServiceListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IPoyntSessionService {
        private static final String DESCRIPTOR = "co.poynt.os.services.v1.IPoyntSessionService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** A binder of this process gives its own service; any other binder gets the stand-in Proxy. */
        public static IPoyntSessionService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPoyntSessionService) {
                return (IPoyntSessionService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Stands in for the Poynt session service: nobody is logged in on the stand-in terminal. */
        public static class Proxy implements IPoyntSessionService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void getCurrentUser(IPoyntSessionServiceListener listener) throws RemoteException {
                listener.onResponse(null, null);
            }
        }
    }
}
