// Stand-in for the PAX GL page SDK: renders a page to a bitmap of the given width, line under
// line, each line's units side by side (images scaled down to fit the width, text in black).
package com.pax.gl.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PaxGLPage {
    private static PaxGLPage instance;

    public static synchronized PaxGLPage getInstance(Context context) {
        if (instance == null) {
            instance = new PaxGLPage();
        }
        return instance;
    }

    public IPage createPage() {
        return new IPage();
    }

    public Bitmap pageToBitmap(IPage page, int width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        int height = 0;
        for (IPage.ILine line : page.lines) {
            height += lineHeight(line, width, paint);
        }
        Bitmap result = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        int y = 0;
        for (IPage.ILine line : page.lines) {
            int x = 0;
            for (int i = 0; i < line.units.size(); i++) {
                Object unit = line.units.get(i);
                if (unit instanceof Bitmap) {
                    Bitmap image = scaled((Bitmap) unit, width);
                    canvas.drawBitmap(image, x, y, null);
                    x += image.getWidth();
                } else {
                    paint.setTextSize(line.sizes.get(i));
                    canvas.drawText((String) unit, x, y - paint.ascent(), paint);
                    x += (int) paint.measureText((String) unit);
                }
            }
            y += lineHeight(line, width, paint);
        }
        return result;
    }

    private static int lineHeight(IPage.ILine line, int width, Paint paint) {
        int height = 0;
        for (int i = 0; i < line.units.size(); i++) {
            Object unit = line.units.get(i);
            if (unit instanceof Bitmap) {
                height = Math.max(height, scaled((Bitmap) unit, width).getHeight());
            } else {
                paint.setTextSize(line.sizes.get(i));
                height = Math.max(height, (int) Math.ceil(paint.descent() - paint.ascent()));
            }
        }
        return height;
    }

    private static Bitmap scaled(Bitmap image, int width) {
        if (image.getWidth() <= width) {
            return image;
        }
        return Bitmap.createScaledBitmap(image, width, image.getHeight() * width / image.getWidth(), true);
    }
}
