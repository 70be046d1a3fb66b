// Stand-in for MPAndroidChart 2.0: turns a bar's value into its label.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
