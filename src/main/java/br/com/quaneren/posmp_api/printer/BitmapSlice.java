/*
 * Holds a bitmap together with an integer index; both fields are public and mutable.
 */
package br.com.quaneren.posmp_api.printer;

import android.graphics.Bitmap;

class BitmapSlice {
    public int index = 0;
    public Bitmap bitmap;

    public BitmapSlice(int index, Bitmap bitmap) {
        this.index = index;
        this.bitmap = bitmap;
    }
}
