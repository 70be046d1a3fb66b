// Stand-in for the Newland ME SDK: the built-in printer. What it printed is in {@link #printed};
// set {@link #outOfPaper} to make getStatus report OUTOF_PAPER and print nothing.
package com.newland.mtype.module.common.printer;

import android.graphics.Bitmap;

import com.newland.mtype.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Printer implements Module {
    public static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());
    public static volatile boolean outOfPaper;

    public enum Status { NORMAL, OUTOF_PAPER }

    public Status getStatus() {
        return outOfPaper ? Status.OUTOF_PAPER : Status.NORMAL;
    }

    public void print(int offset, Bitmap bitmap, long timeout, TimeUnit unit) {
        if (!outOfPaper) {
            printed.add(bitmap);
        }
    }
}
