// Stand-in for the Perto POS SDK printer: images and texts are prepared, then startPrinting moves
// them to {@link #printed} (a Bitmap per image, a String per text). Set {@link #outOfPaper} to
// make isPaperPresent report false.
package com.perto.pos.perto_sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PertoPrinter {
    public static final List<Object> printed = Collections.synchronizedList(new ArrayList<Object>());
    public static volatile boolean outOfPaper;

    private static final PertoPrinter INSTANCE = new PertoPrinter();

    private final List<Object> prepared = new ArrayList<>();
    private int contrast;

    public static PertoPrinter getInstance() {
        return INSTANCE;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    /** Printing completes within startPrinting, so the printer is never busy afterwards. */
    public boolean isProcessing() {
        return false;
    }

    public boolean isPaperPresent() {
        return !outOfPaper;
    }

    public synchronized void printImage(String path) {
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) {
            throw new IllegalArgumentException("Cannot read image " + path);
        }
        prepared.add(image);
    }

    public synchronized void prepareText(String text) {
        prepared.add(text);
    }

    public synchronized void startPrinting() {
        printed.addAll(prepared);
        prepared.clear();
    }

    public void microFeed(int steps) {
    }
}
