package br.com.quaneren.posmp_api.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The usdk printer gets a receipt as consecutive strips (PrinterHelperIngenico queues them with no
 * spacing), so the strips must be images that, stacked top to bottom, give back the receipt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingDataGeneratorTest {

    @Test
    public void slicesTheReceiptIntoStripsInOrder() {
        // 380 wide as PrinterIngenico scales it; black above row 300, white below. Taller than two
        // strips so the last one holds a remainder.
        int width = 380;
        int height = 2 * PrintingDataGenerator.SLICE_HEIGHT + 20;
        int boundary = 300;
        Bitmap receipt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                receipt.setPixel(x, y, y < boundary ? Color.BLACK : Color.WHITE);
            }
        }

        List<byte[]> slices = PrintingDataGenerator.generatePrintingSlices(receipt);

        assertEquals(3, slices.size());
        int top = 0;
        for (byte[] data : slices) {
            Bitmap strip = BitmapFactory.decodeByteArray(data, 0, data.length);
            assertEquals(width, strip.getWidth());
            for (int y = 0; y < strip.getHeight(); y++) {
                int row = top + y;
                // JPEG blurs the rows next to the edge; the rest must keep the receipt's colour.
                if (Math.abs(row - boundary) < 4) {
                    continue;
                }
                int luma = Color.red(strip.getPixel(width / 2, y));
                if (row < boundary) {
                    assertTrue("row " + row + " should be black: " + luma, luma < 32);
                } else {
                    assertTrue("row " + row + " should be white: " + luma, luma > 223);
                }
            }
            top += strip.getHeight();
        }
        assertEquals(height, top);
    }
}
