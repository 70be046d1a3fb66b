// Stand-in for MPAndroidChart 2.0: the x labels and the bar series a chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

public class BarData {
    private final List<String> xVals;
    private final List<BarDataSet> dataSets;
    private ValueFormatter valueFormatter;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() { return xVals; }

    public List<BarDataSet> getDataSets() { return dataSets; }

    public ValueFormatter getValueFormatter() { return valueFormatter; }

    public void setValueFormatter(ValueFormatter valueFormatter) { this.valueFormatter = valueFormatter; }
}
