// Stand-in for the PAX GL page SDK (an interface there, a class here): a page of lines, each a
// row of units (an image, or a text with its font size), laid out by PaxGLPage.pageToBitmap.
package com.pax.gl.page;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class IPage {
    final List<ILine> lines = new ArrayList<>();

    IPage() {
    }

    public ILine addLine() {
        ILine line = new ILine();
        lines.add(line);
        return line;
    }

    public static class ILine {
        /** Each unit is a Bitmap, or a String with its size in {@link #sizes}. */
        final List<Object> units = new ArrayList<>();
        final List<Integer> sizes = new ArrayList<>();

        ILine() {
        }

        public ILine addUnit(Bitmap bitmap) {
            units.add(bitmap);
            sizes.add(0);
            return this;
        }

        public ILine addUnit(String text, int fontSize) {
            units.add(text);
            sizes.add(fontSize);
            return this;
        }
    }
}
