// Stand-in for MPAndroidChart's Description: only keeps the text; LineChart does not draw it.
package com.github.mikephil.charting.components;

public class Description {
	private String text = "";

	public void setText(String t) { text = t; }
}
