// Stand-in for MPAndroidChart's LineDataSet: the points of one line and how to draw them.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * Keeps a line's points and settings; unlike MPAndroidChart, the label has no getter.
 */
public class LineDataSet {
	private final List<Entry> entries;
	private final String label;
	private int color = Color.CYAN;
	private int valueTextColor = Color.BLACK;
	private boolean drawValues = true;

	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public List<Entry> getEntries() { return entries; }

	public void setColor(int c) { color = c; }

	public int getColor() { return color; }

	public void setValueTextColor(int c) { valueTextColor = c; }

	public int getValueTextColor() { return valueTextColor; }

	public void setDrawValues(boolean draw) { drawValues = draw; }

	public boolean isDrawValuesEnabled() { return drawValues; }
}
