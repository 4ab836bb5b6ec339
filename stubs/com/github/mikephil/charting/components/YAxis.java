// Stand-in for MPAndroidChart's YAxis: settings are kept; LineChart draws no y axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
