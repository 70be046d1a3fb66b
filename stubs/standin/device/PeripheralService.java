// Stand-in for the peripheral service of the Solralio Carbon terminals
// ("com.solralio.peripherals.service.IPeripheralService"), which the SDK's PeripheralManager binds
// by intent: it keeps the built-in cash drawer, which opens when asked and tells the caller its new
// status, and the built-in scanner's status. The drawer's status is {@link #drawerStatus}, the
// scanner's {@link #scannerStatus}; each open asked is counted in {@link #drawerOpenings}.
package standin.device;

import android.os.IInterface;
import android.os.RemoteException;

import com.solralio.peripherals.CashDrawer;
import com.solralio.peripherals.IAsyncCallback;
import com.solralio.peripherals.IPeripheralService;

public class PeripheralService extends IPeripheralService.Stub {
    public static final String ACTION = "com.solralio.peripherals.service.IPeripheralService";
    public static final String STATUS_DISCONNECTED = "com.solralio.peripherals.STATUS_DISCONNECTED";
    public static final String STATUS_READY = "com.solralio.peripherals.STATUS_READY";

    public volatile String drawerStatus = STATUS_DISCONNECTED;
    public volatile String scannerStatus = STATUS_READY;
    public volatile int drawerOpenings;

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public void initializeCashDrawer() {
        drawerStatus = CashDrawer.STATUS_CLOSED;
    }

    @Override
    public void openCashDrawer(IAsyncCallback callback) throws RemoteException {
        drawerOpenings++;
        drawerStatus = CashDrawer.STATUS_OPEN;
        callback.handleResponse(drawerStatus);
    }

    @Override
    public String getScannerStatus() {
        return scannerStatus;
    }

    @Override
    public void setScannerStatus(String status) {
        scannerStatus = status;
    }
}
