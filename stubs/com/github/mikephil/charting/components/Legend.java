// Stand-in for MPAndroidChart's Legend: only keeps the flag; LineChart draws no legend.
package com.github.mikephil.charting.components;

public class Legend {
	private boolean enabled = true;

	public void setEnabled(boolean e) { enabled = e; }
}
