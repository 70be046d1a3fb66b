// Stand-in for the Cielo LIO v2 printer SDK: what it printed is in {@link #printed}; set
// {@link #outOfPaper} to make it report onWithoutPaper.
package cielo.sdk.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cielo.sdk.order.PrinterListener;

public class PrinterManager {
    public static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());
    public static volatile boolean outOfPaper;

    private final Context context;

    public PrinterManager(Context context) {
        this.context = context;
    }

    public void printImage(Bitmap bitmap, Map<String, Integer> style, PrinterListener listener) {
        if (bitmap == null) {
            listener.onError(new IllegalArgumentException("No image to print"));
        } else if (outOfPaper) {
            listener.onWithoutPaper();
        } else {
            printed.add(bitmap);
            listener.onPrintSuccess();
        }
    }
}
