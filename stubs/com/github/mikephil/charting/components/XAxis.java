// Stand-in for MPAndroidChart's XAxis: LineChart always draws it at the bottom.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
	public enum XAxisPosition { BOTTOM }

	private XAxisPosition position = XAxisPosition.BOTTOM;
	private float rotation;

	public void setPosition(XAxisPosition p) { position = p; }

	public void setLabelRotationAngle(float angle) { rotation = angle; }

	public float getLabelRotationAngle() { return rotation; }
}
