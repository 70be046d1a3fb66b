/*
 * Loads a bitmap into an Ingenico printer job as a series of image slices, without starting the
 * print. The byte[] overload decodes encoded image bytes into a Bitmap and passes it on. The
 * Bitmap overload asks PrintingDataGenerator for slices, sets Y spacing to 0 and adds each slice
 * in order, returning the same printer.
 */
package br.com.quaneren.posmp_api.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.util.List;

public class PrinterHelperIngenico {
    public static InterfacePrinterIngenico addBitmap(InterfacePrinterIngenico printer3ia, byte[] bitmap) {
        return addBitmap(printer3ia, BitmapFactory.decodeStream(new ByteArrayInputStream(bitmap)));
    }

    public static InterfacePrinterIngenico addBitmap(InterfacePrinterIngenico printer3ia, Bitmap bitmap) {
        // Errors are printed and swallowed, so the caller gets the printer back even when only
        // some slices, or none, were added.
        try {
            List<byte[]> lines = PrintingDataGenerator.generatePrintingSlices(bitmap);
            printer3ia.setYSpace(0);
            for (byte[] line : lines) {
                printer3ia.addImage(1, line);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return printer3ia;
    }
}
