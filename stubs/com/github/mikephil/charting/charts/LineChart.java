// Stand-in for MPAndroidChart's LineChart: a plain View drawing each data set as a line with a
// circle at every point, its values, and the x axis labels; no touch, zoom or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

public class LineChart extends View {
	private final Legend legend = new Legend();
	private final XAxis xAxis = new XAxis();
	private final YAxis axisRight = new YAxis();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Description description;
	private LineData data;
	private String noDataText = "No data";
	private int noDataTextColor = Color.BLACK;

	public LineChart(Context context) {
		this(context, null);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
		paint.setStrokeWidth(paint.getTextSize() / 5);
	}

	/**
	 * onDraw never reads the legend; the library draws one by default.
	 */
	public Legend getLegend() { return legend; }

	public XAxis getXAxis() { return xAxis; }

	/**
	 * onDraw draws no y axis at all, no line, labels or grid, while the library draws the right
	 * axis by default.
	 */
	public YAxis getAxisRight() { return axisRight; }

	/**
	 * Only stored; onDraw never draws it, whereas the library draws the description text in a
	 * corner of the chart.
	 */
	public void setDescription(Description d) { description = d; }

	public void setNoDataText(String text) { noDataText = text; }

	public void setNoDataTextColor(int color) { noDataTextColor = color; }

	public void setData(LineData d) { data = d; }

	public LineData getData() { return data; }

	/** Drops the data and redraws; with no data (or no entries) onDraw shows the no-data text. */
	public void clear() {
		data = null;
		invalidate();
	}

	private String label(float v) {
		IAxisValueFormatter f = xAxis.getValueFormatter();
		return f != null ? f.getFormattedValue(v, xAxis) : String.format(Locale.US, "%.0f", v);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final float ts = paint.getTextSize();
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (LineDataSet s : data != null ? data.getDataSets() : new LineDataSet[0]) {
			for (Entry e : s.getEntries()) {
				minX = Math.min(minX, e.getX());
				maxX = Math.max(maxX, e.getX());
				minY = Math.min(minY, e.getY());
				maxY = Math.max(maxY, e.getY());
			}
		}
		if (minX > maxX) {
			paint.setColor(noDataTextColor);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
			return;
		}
		if (maxY - minY < 1f) {
			minY -= .5f;
			maxY += .5f;
		}
		// One x step per label, at least the granularity and a whole multiple of it.
		final int n = xAxis.getLabelCount();
		float step = n > 1 ? (maxX - minX) / (n - 1) : maxX - minX;
		final float g = xAxis.getGranularity();
		if (xAxis.isGranularityEnabled() && g > 0) step = Math.max(g, (float) Math.ceil(step / g) * g);
		if (step <= 0) step = 1;
		// Room beside and below the plot for the labels at their rotation.
		final float angle = xAxis.getLabelRotationAngle();
		final double rad = Math.toRadians(angle);
		float labelW = 0;
		for (float v = minX; v <= maxX + step / 100; v += step) labelW = Math.max(labelW, paint.measureText(label(v)));
		final float lw = (float) Math.cos(rad) * labelW;
		final float left = ts * 2 + (angle < 0 ? lw : angle == 0 ? lw / 2 : 0), top = ts * 2;
		final float right = getWidth() - ts * 2 - (angle > 0 ? lw : angle == 0 ? lw / 2 : 0);
		final float bottom = getHeight() - (float) (Math.abs(Math.sin(rad)) * labelW) - ts * 2;
		final float sx = maxX > minX ? (right - left) / (maxX - minX) : 0;
		final float ox = maxX > minX ? left : (left + right) / 2;
		final float sy = (bottom - top) / (maxY - minY);

		paint.setColor(Color.DKGRAY);
		// Only the x axis line and labels are drawn; the library also draws grid lines unless they
		// are disabled.
		if (xAxis.isDrawAxisLineEnabled()) canvas.drawLine(left, bottom, right, bottom, paint);
		paint.setTextAlign(angle < 0 ? Paint.Align.RIGHT : angle > 0 ? Paint.Align.LEFT : Paint.Align.CENTER);
		for (float v = minX; v <= maxX + step / 100; v += step) {
			canvas.save();
			canvas.translate(ox + (v - minX) * sx, bottom + ts / 2);
			canvas.rotate(angle);
			canvas.drawText(label(v), 0, angle == 0 ? ts : ts / 2, paint);
			canvas.restore();
		}

		paint.setTextAlign(Paint.Align.CENTER);
		for (LineDataSet s : data.getDataSets()) {
			float px = 0, py = 0;
			for (int i = 0; i < s.getEntries().size(); i++) {
				final Entry e = s.getEntries().get(i);
				final float x = ox + (e.getX() - minX) * sx, y = bottom - (e.getY() - minY) * sy;
				paint.setColor(s.getColor());
				if (i > 0) canvas.drawLine(px, py, x, y, paint);
				canvas.drawCircle(x, y, ts / 3, paint);
				if (s.isDrawValuesEnabled()) {
					paint.setColor(s.getValueTextColor());
					canvas.drawText(String.format(Locale.US, "%.1f", e.getY()), x, y - ts / 2, paint);
				}
				px = x;
				py = y;
			}
		}
	}
}
