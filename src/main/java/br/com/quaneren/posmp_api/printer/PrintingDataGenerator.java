package br.com.quaneren.posmp_api.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a receipt bitmap into horizontal strips the printer service takes one addImage call each.
 */
public class PrintingDataGenerator {

    /**
     * Rows per strip. A multiple of 16, so JPEG blocks never straddle two strips.
     */
    static final int SLICE_HEIGHT = 240;

    /**
     * Returns the strips top to bottom, each the full width and SLICE_HEIGHT rows high except the
     * last, which holds what is left. Each strip is encoded as JPEG at quality 100, like the other
     * images the printers here send.
     */
    public static List<byte[]> generatePrintingSlices(Bitmap bitmap) {
        List<BitmapSlice> slices = new ArrayList<>();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (int y = 0, index = 0; y < height; y += SLICE_HEIGHT, index++) {
            Bitmap strip = Bitmap.createBitmap(bitmap, 0, y, width, Math.min(SLICE_HEIGHT, height - y));
            slices.add(new BitmapSlice(index, strip));
        }

        List<byte[]> data = new ArrayList<>(slices.size());
        for (BitmapSlice slice : slices) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            slice.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            data.add(slice.index, baos.toByteArray());
        }
        return data;
    }
}
