// Stand-in for the Poynt OS SDK: AIDL customer-facing second screen service.
package co.poynt.os.services.v1;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import co.poynt.api.model.OrderItem;

public interface IPoyntSecondScreenService extends IInterface {

    void displayWelcome(String title, String message, Bitmap image) throws RemoteException;

    void showItem(List<OrderItem> items, long total, String currency) throws RemoteException;

    abstract class Stub extends Binder implements IPoyntSecondScreenService {
        private static final String DESCRIPTOR = "co.poynt.os.services.v1.IPoyntSecondScreenService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** A binder of this process gives its own service; any other binder gets the stand-in Proxy. */
        public static IPoyntSecondScreenService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPoyntSecondScreenService) {
                return (IPoyntSecondScreenService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Stands in for the second screen: keeps what it shows in {@link #items} and {@link #total}. */
        public static class Proxy implements IPoyntSecondScreenService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** The cart lines on screen; empty while the welcome screen shows. */
            public static final List<OrderItem> items = new ArrayList<>();
            public static long total;

            @Override
            public void displayWelcome(String title, String message, Bitmap image) throws RemoteException {
                items.clear();
                total = 0;
            }

            @Override
            public void showItem(List<OrderItem> shown, long amount, String currency) throws RemoteException {
                items.clear();
                items.addAll(shown);
                total = amount;
            }
        }
    }
}
