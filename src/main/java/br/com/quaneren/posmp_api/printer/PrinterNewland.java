/*
 * Prints bitmaps on the N910 terminal through the Newland device manager. The constructor
 * initialises the manager with a driver class name, connects and looks up the common printer
 * module into printer3ia, which every print call then uses. Unlike PrinterGertec and
 * PrinterIngenico, printing runs on the caller's thread, with a 30-second timeout passed to the
 * module. The text, combined, open, close, eject and service-connection overrides have empty
 * bodies.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.RemoteException;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.nseries3.NS3ConnParams;

import java.util.concurrent.TimeUnit;

public class PrinterNewland extends Printer {
    private Context context;
    /**
     * 打印设备对象
     */
    com.newland.mtype.module.common.printer.Printer printer3ia;

    public PrinterNewland(Context context) {
        this.context = context;

        //step1:获取设备管理器
        DeviceManager deviceManager = ConnUtils.getDeviceManager();
        // The event listener only queries isSuccess and isFailed and returns a null UI handler, so
        // a connection-close event changes nothing in this object.
        deviceManager.init(context,
                "com.newland.me.K21Driver",
                new NS3ConnParams(), new DeviceEventListener<ConnectionCloseEvent>() {
                    /**
                     * 设备连接事件监听
                     * @param event ConnectionCloseEvent
                     */
                    @Override
                    public void onEvent(ConnectionCloseEvent event, Handler arg1) {
                        event.isSuccess();
                        event.isFailed();
                    }

                    /**
                     * 获取用户界面handler
                     */
                    public Handler getUIHandler() {
                        return null;
                    }
                });

        //step2:打开设备连接
        try {
            // A failed connect stops construction before the module lookup.
            deviceManager.connect();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        //step3:获取打印设备对象
        printer3ia = (com.newland.mtype.module.common.printer.Printer) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PRINTER);
        // The status returned here is not kept; print(Bitmap, PrinterListener) queries it again
        // before each job.
        printer3ia.getStatus();

    }


    @Override
    public void print(Bitmap bitmap) {
        // Passes 0 and a 30-second timeout to the module; this overload does no status check and
        // reports nothing.
        printer3ia.print(0, bitmap, 30L, TimeUnit.SECONDS);
    }

    @Override
    public void print(Bitmap bitmap, PrinterListener printerListener) {
        // Reports on the caller's thread: onError when the printer has no paper or printing
        // throws, onFinish once printed.
        try {
            // Only OUTOF_PAPER stops the job early; any other status goes on to print.
            if (printer3ia.getStatus() == com.newland.mtype.module.common.printer.Printer.Status.OUTOF_PAPER) {
                printerListener.onError(Printer.ERRO_SEM_PAPEL);
                return;
            }
            print(bitmap);
            printerListener.onFinish();
        } catch (Exception e) {
            // Any exception, including a RemoteException thrown by onFinish after printing, is
            // reported as ERRO_DESCONHECIDO.
            e.printStackTrace();
            try {
                printerListener.onError(Printer.ERRO_DESCONHECIDO);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    @Override
    public void print(String string) {
    }

    @Override
    public void print(String string, PrinterListener printerListener) {

    }

    @Override
    public void print(Bitmap bitmap, String text, int fontSize) {

    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void eject() {

    }

    @Override
    public void printServiceConnection() {

    }
}
