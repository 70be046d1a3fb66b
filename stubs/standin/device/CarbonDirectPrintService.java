// Stand-in for the direct print service of the Solralio Carbon terminals
// ("com.solralio.intent.action.DIRECT_PRINT"), which the app binds by intent: it prints each bitmap
// or string sent and reports started and complete to the caller's listener. What it printed is in
// {@link #printed} (a Bitmap per image, a String per text); set {@link #outOfPaper} to make it
// report failed instead.
package standin.device;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.solralio.peripherals.IDirectPrintListener;
import com.solralio.peripherals.IDirectPrintService;
import com.solralio.peripherals.Printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CarbonDirectPrintService extends IDirectPrintService.Stub {
    public static final String ACTION = "com.solralio.intent.action.DIRECT_PRINT";
    public static final String CATEGORY = "com.solralio.intent.category.DIRECT_PRINT";

    public static final List<Object> printed = Collections.synchronizedList(new ArrayList<Object>());
    public static volatile boolean outOfPaper;

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public void printBitmap(IDirectPrintListener listener, Bitmap bitmap) throws RemoteException {
        print(listener, bitmap);
    }

    @Override
    public void printString(IDirectPrintListener listener, String str) throws RemoteException {
        print(listener, str);
    }

    @Override
    public void printFileDescriptor(IDirectPrintListener listener, ParcelFileDescriptor fd) throws RemoteException {
        listener.failed(UUID.randomUUID().toString(), "Formato não suportado");
    }

    @Override
    public Printer[] getAvailablePrinters() {
        Printer printer = new Printer();
        printer.setName("Carbon");
        printer.setDefault(true);
        return new Printer[] { printer };
    }

    private void print(IDirectPrintListener listener, Object job) throws RemoteException {
        String id = UUID.randomUUID().toString();
        if (outOfPaper) {
            listener.failed(id, "Sem papel");
            return;
        }
        listener.started(id);
        printed.add(job);
        listener.complete(id);
    }
}
