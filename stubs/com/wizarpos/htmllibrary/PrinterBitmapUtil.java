// Stand-in for the WizarPOS html printing library: prints a bitmap on the terminal's printer;
// what it printed is in {@link #printed}.
package com.wizarpos.htmllibrary;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterBitmapUtil {
    public static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());

    public static void printBitmap(Bitmap bitmap, int offsetX, int offsetY) {
        printed.add(bitmap);
    }
}
