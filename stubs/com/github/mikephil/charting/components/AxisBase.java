// Stand-in for MPAndroidChart's AxisBase: holds the axis settings the app sets; LineChart reads
// the formatter, label count and granularity, the rest is only kept.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
	private IAxisValueFormatter formatter;
	private int labelCount = 6;
	private float granularity = 1f;
	private boolean granularityEnabled;
	private boolean drawAxisLine = true;
	private boolean drawLabels = true;

	public void setValueFormatter(IAxisValueFormatter f) { formatter = f; }

	public IAxisValueFormatter getValueFormatter() { return formatter; }

	/** force is accepted and ignored. */
	public void setLabelCount(int count, boolean force) { labelCount = count; }

	public int getLabelCount() { return labelCount; }

	public void setGranularity(float g) { granularity = g; }

	public float getGranularity() { return granularity; }

	public void setGranularityEnabled(boolean enabled) { granularityEnabled = enabled; }

	public boolean isGranularityEnabled() { return granularityEnabled; }

	public void setDrawAxisLine(boolean draw) { drawAxisLine = draw; }

	public boolean isDrawAxisLineEnabled() { return drawAxisLine; }

	public void setDrawLabels(boolean draw) { drawLabels = draw; }
}
