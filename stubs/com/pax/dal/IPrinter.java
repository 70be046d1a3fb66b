// Stand-in for the PAX DAL SDK (an interface there, a class here): the built-in printer.
// Each started job's bitmaps are added to {@link #printed}; set {@link #outOfPaper} to make
// getStatus report 2 (out of paper).
package com.pax.dal;

import android.graphics.Bitmap;

import com.pax.dal.exceptions.PrinterDevException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IPrinter {
    public static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());
    public static volatile boolean outOfPaper;

    private final List<Bitmap> buffer = new ArrayList<>();
    private int gray;

    IPrinter() {
    }

    public synchronized void init() throws PrinterDevException {
        buffer.clear();
    }

    public synchronized void printBitmap(Bitmap bitmap) throws PrinterDevException {
        buffer.add(bitmap);
    }

    public void setGray(int level) throws PrinterDevException {
        gray = level;
    }

    /** 0 ready, 2 out of paper. */
    public int getStatus() throws PrinterDevException {
        return outOfPaper ? 2 : 0;
    }

    public synchronized int start() throws PrinterDevException {
        printed.addAll(buffer);
        buffer.clear();
        return 0;
    }
}
