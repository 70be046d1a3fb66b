// Stand-in for the Datecs printer SDK: writes ESC/POS to the printer's stream (reset, raster
// image, paper feed) and keeps each printed image in {@link #printed}.
package com.datecs.api.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Printer {
    public static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());

    private final InputStream in;
    private final OutputStream out;

    public Printer(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void reset() throws IOException {
        out.write(new byte[]{0x1B, 0x40});
        out.flush();
    }

    /** Prints black where a pixel is darker than mid-grey; align 0 left, 1 centre, 2 right. */
    public void printImage(int[] argb, int width, int height, int align, boolean dither) throws IOException {
        // The dither argument is ignored and every pixel is thresholded, whereas the Datecs SDK
        // dithers the image when it is true.
        int rowBytes = (width + 7) / 8;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[]{0x1B, 0x61, (byte) align});
        data.write(new byte[]{0x1D, 0x76, 0x30, 0x00,
                (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)});
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < width && isDark(argb[y * width + x])) {
                        bits |= 0x80 >> bit;
                    }
                }
                data.write(bits);
            }
        }
        printed.add(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
        out.write(data.toByteArray());
        out.flush();
    }

    public void feedPaper(int lines) throws IOException {
        out.write(new byte[]{0x1B, 0x4A, (byte) lines});
        out.flush();
    }

    private static boolean isDark(int pixel) {
        int alpha = pixel >>> 24;
        int luma = ((pixel >> 16 & 0xFF) * 299 + (pixel >> 8 & 0xFF) * 587 + (pixel & 0xFF) * 114) / 1000;
        return alpha > 127 && luma < 128;
    }
}
