// Stand-in for the WangPOS binder pool service of the Gertec GPOS700 (wangpos.sdk4.base), which the
// app binds by intent: it hands out the printer binder (code 1), which takes the calls of the
// vendor's printer interface (status, init, string, image, paper feed, finish) and prints what was
// queued since printInit when printFinish comes. What it printed is in {@link #printed} (a Bitmap per
// image, a String per text); set {@link #outOfPaper} to make the printer report status 138.
package standin.device;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import br.com.quaneren.posmp_api.printer.IBinderPool;

public class WangposBinderPool extends IBinderPool.Stub {
    public static final String ACTION = "wangpos.sdk4.base.service.BinderPoolService";
    public static final String PACKAGE = "wangpos.sdk4.base";
    static final int BINDER_PRINTER = 1;

    public static final List<Object> printed = Collections.synchronizedList(new ArrayList<Object>());
    public static volatile boolean outOfPaper;

    private final Printer printer = new Printer();

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public IBinder queryBinder(int binderCode) {
        return binderCode == BINDER_PRINTER ? printer : null;
    }

    static class Printer extends Binder {
        static final String DESCRIPTOR = "wangpos.sdk4.base.IPrinter";
        static final int STATUS_OK = 0;
        static final int STATUS_NO_PAPER = 138;

        private final List<Object> queued = new ArrayList<>();

        @Override
        protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 5) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int[] status = null;
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0: // getPrinterStatus
                    status = new int[data.readInt()];
                    status[0] = outOfPaper ? STATUS_NO_PAPER : STATUS_OK;
                    break;
                case 1: // printInit
                    queued.clear();
                    break;
                case 2: // printString
                    queued.add(data.readString());
                    break;
                case 3: // printImageBase
                    queued.add(data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null);
                    break;
                case 5: // printFinish
                    if (!outOfPaper) {
                        printed.addAll(queued);
                    }
                    queued.clear();
                    break;
            }
            reply.writeNoException();
            if (status != null) {
                reply.writeIntArray(status);
            }
            return true;
        }
    }
}
