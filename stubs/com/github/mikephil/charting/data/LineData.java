// Stand-in for MPAndroidChart's LineData: the data sets a LineChart draws.
package com.github.mikephil.charting.data;

public class LineData {
	private final LineDataSet[] sets;

	public LineData(LineDataSet... sets) { this.sets = sets; }

	public LineDataSet[] getDataSets() { return sets; }

	/** Sets the flag on every data set. */
	public void setDrawValues(boolean draw) {
		for (LineDataSet s : sets) s.setDrawValues(draw);
	}
}
