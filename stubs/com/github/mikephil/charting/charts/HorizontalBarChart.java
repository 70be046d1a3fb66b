// Stand-in for MPAndroidChart 2.0: a plain View whose onDraw draws one horizontal bar per entry,
// grouped by x index, each as long as its value relative to the largest one, in its set's colour
// with its formatted value at the end; a legend of the sets' labels and the description below.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * A plain View with no axes, grid lines, touch, zoom, highlighting or animation, all of which the
 * library's chart has.
 */
public class HorizontalBarChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String description = "";
    private BarData data;

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setData(BarData data) {
        this.data = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float textSize = 12 * density;
        float pad = 8 * density;
        paint.setTextSize(textSize);

        int bars = 0;
        float max = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getYVals()) {
                bars++;
                max = Math.max(max, e.getVal());
            }
        }
        float legendHeight = data.getDataSets().size() * (textSize + pad / 2) + textSize + pad;
        float labelWidth = 0;
        for (String x : data.getXVals()) {
            labelWidth = Math.max(labelWidth, paint.measureText(x));
        }
        float left = getPaddingLeft() + labelWidth + pad;
        float valueWidth = paint.measureText(format(max)) + pad;
        float width = getWidth() - getPaddingRight() - left - valueWidth;
        float barHeight = bars == 0 ? 0 : (getHeight() - getPaddingTop() - getPaddingBottom() - legendHeight) / bars;

        float top = getPaddingTop();
        for (int x = 0; x < data.getXVals().size(); x++) {
            float groupTop = top;
            for (BarDataSet set : data.getDataSets()) {
                for (BarEntry e : set.getYVals()) {
                    if (e.getXIndex() != x) {
                        continue;
                    }
                    float length = max > 0 ? width * e.getVal() / max : 0;
                    paint.setColor(set.getColor());
                    canvas.drawRect(left, top + barHeight * 0.1f, left + length, top + barHeight * 0.9f, paint);
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(format(e.getVal()), left + length + pad / 2, top + (barHeight + textSize) / 2, paint);
                    top += barHeight;
                }
            }
            paint.setColor(Color.DKGRAY);
            canvas.drawText(data.getXVals().get(x), getPaddingLeft(), (groupTop + top + textSize) / 2, paint);
        }

        float y = top + pad + textSize;
        for (BarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(getPaddingLeft(), y - textSize, getPaddingLeft() + textSize, y, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(set.getLabel(), getPaddingLeft() + textSize + pad / 2, y, paint);
            y += textSize + pad / 2;
        }
        if (!description.isEmpty()) {
            canvas.drawText(description, getWidth() - getPaddingRight() - paint.measureText(description), getHeight() - getPaddingBottom() - pad / 2, paint);
        }
    }

    private String format(float value) {
        // With no formatter set, a value shows through String.valueOf, so 12.5f reads 12.5, where
        // the library falls back to its default formatter.
        return data.getValueFormatter() != null ? data.getValueFormatter().getFormattedValue(value) : String.valueOf(value);
    }
}
