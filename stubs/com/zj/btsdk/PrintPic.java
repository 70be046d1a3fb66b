// Stand-in for the zj Bluetooth printer SDK: copies images onto a white canvas of the printer's
// width and turns it into ESC/POS raster bytes (GS v 0) for BluetoothService.write.
package com.zj.btsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class PrintPic {
    private int width;
    private int height;
    private int[] canvas = new int[0];

    public void initCanvas(int width) {
        this.width = width;
        height = 0;
        canvas = new int[0];
    }

    /** Images are copied pixel by pixel, so there is no paint to set up. */
    public void initPaint() {
    }

    /** Copies the image file's pixels to (x, y), growing the canvas downwards to hold them. */
    public void drawImage(float x, float y, String path) {
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) {
            return;
        }
        int left = (int) x;
        int top = (int) y;
        int newHeight = Math.max(height, top + image.getHeight());
        if (newHeight > height) {
            canvas = Arrays.copyOf(canvas, width * newHeight);
            Arrays.fill(canvas, width * height, canvas.length, Color.WHITE);
            height = newHeight;
        }
        int w = Math.min(image.getWidth(), width - left);
        int[] row = new int[image.getWidth()];
        for (int iy = 0; iy < image.getHeight() && w > 0; iy++) {
            image.getPixels(row, 0, image.getWidth(), 0, iy, image.getWidth(), 1);
            for (int ix = 0; ix < w; ix++) {
                if (Color.alpha(row[ix]) > 127) {
                    canvas[(top + iy) * width + left + ix] = row[ix];
                }
            }
        }
    }

    /** The canvas as a raster bit image: black where a pixel is darker than mid-grey. */
    public byte[] printDraw() {
        int rowBytes = (width + 7) / 8;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x1D);
        data.write(0x76);
        data.write(0x30);
        data.write(0x00);
        data.write(rowBytes & 0xFF);
        data.write(rowBytes >> 8);
        data.write(height & 0xFF);
        data.write(height >> 8);
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    int p = x < width ? canvas[y * width + x] : Color.WHITE;
                    if ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000 < 128) {
                        bits |= 0x80 >> bit;
                    }
                }
                data.write(bits);
            }
        }
        return data.toByteArray();
    }
}
