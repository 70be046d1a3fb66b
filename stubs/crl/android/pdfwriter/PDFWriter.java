// Stand-in for Android PDF Writer (crl.android.pdfwriter): writes a one-page PDF itself. The
// callers hand it raw content-stream operators (addRawContent) and write asString() out as
// ISO-8859-1 bytes, which android.graphics.pdf.PdfDocument (a Canvas, binary output) cannot
// take; so text goes in as PDF text operators and images as RGB XObjects (ASCIIHex-encoded).
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PDFWriter {
    private final int width;
    private final int height;
    private final StringBuilder content = new StringBuilder();
    private final List<Bitmap> images = new ArrayList<>();
    private String fontSubtype = "Type1";
    private String fontName = "Helvetica";
    private String fontEncoding = "WinAnsiEncoding";

    public PDFWriter(int pageWidth, int pageHeight) {
        width = pageWidth;
        height = pageHeight;
    }

    public void setFont(String subtype, String baseFont, String encoding) {
        fontSubtype = subtype;
        fontName = baseFont;
        fontEncoding = encoding;
    }

    public void addRawContent(String rawContent) {
        content.append(rawContent);
    }

    public void addText(int leftPosition, int topPositionFromBottom, int fontSize, String text) {
        content.append("BT /F1 ").append(fontSize).append(" Tf ")
                .append(leftPosition).append(' ').append(topPositionFromBottom).append(" Td (")
                .append(text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\r", "").replace("\n", ""))
                .append(") Tj ET\n");
    }

    public void addImage(int fromLeft, int fromBottom, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        images.add(bitmap);
        content.append("q ").append(bitmap.getWidth()).append(" 0 0 ").append(bitmap.getHeight()).append(' ')
                .append(fromLeft).append(' ').append(fromBottom).append(" cm /Im").append(images.size()).append(" Do Q\n");
    }

    /** The whole PDF; one char per byte (ISO-8859-1). */
    public String asString() {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        StringBuilder xObjects = new StringBuilder();
        for (int i = 0; i < images.size(); i++) {
            xObjects.append(" /Im").append(i + 1).append(' ').append(6 + i).append(" 0 R");
        }
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                + " /Resources << /Font << /F1 4 0 R >> /XObject <<" + xObjects + " >> >> /Contents 5 0 R >>");
        objects.add("<< /Type /Font /Subtype /" + fontSubtype + " /BaseFont /" + fontName + " /Encoding /" + fontEncoding + " >>");
        objects.add(stream("", content.toString()));
        for (Bitmap image : images) {
            objects.add(stream(" /Type /XObject /Subtype /Image /Width " + image.getWidth() + " /Height " + image.getHeight()
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /ASCIIHexDecode", hex(image)));
        }

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }

    private static String stream(String dictionary, String data) {
        return "<<" + dictionary + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
    }

    private static String hex(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        StringBuilder hex = new StringBuilder(pixels.length * 6 + 1);
        for (int p : pixels) {
            hex.append(String.format(Locale.US, "%06x", p & 0xFFFFFF));
        }
        return hex.append('>').toString();
    }
}
