// Stand-in for the Poynt OS SDK: AIDL listener the session service reports the logged-in account through.
package co.poynt.os.services.v1;

import android.accounts.Account;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.poynt.os.model.PoyntError;

public interface IPoyntSessionServiceListener extends IInterface {

    void onResponse(Account account, PoyntError error) throws RemoteException;

    abstract class Stub extends Binder implements IPoyntSessionServiceListener {
        private static final String DESCRIPTOR = "co.poynt.os.services.v1.IPoyntSessionServiceListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
