// Stand-in for the GraphView library fork (com.jjoe64.graphview.GraphView), which no registry
// serves: a chart view with vertical and horizontal labels; subclasses draw the series.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {

	public static class GraphViewData {
		public double valueX;
		public double valueY;
		public int type;
		private int apneaRate;
		private int heartRate;
		private int status;
		private int statusValue;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}

		public GraphViewData(double valueX, double valueY, int type) {
			this(valueX, valueY);
			this.type = type;
		}

		public double getX() {
			return valueX;
		}

		public double getY() {
			return valueY;
		}

		public int getApneaRate() {
			return apneaRate;
		}

		public void setApneaRate(int apneaRate) {
			this.apneaRate = apneaRate;
		}

		public int getHeartRate() {
			return heartRate;
		}

		public void setHeartRate(int heartRate) {
			this.heartRate = heartRate;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public int getStatusValue() {
			return statusValue;
		}

		public void setStatusValue(int statusValue) {
			this.statusValue = statusValue;
		}
	}

	protected final String title;
	protected final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GraphViewStyle style = new GraphViewStyle();
	private String[] horLabels;
	protected double viewportStart = 0, viewportSize = 0;
	protected double minY = 0, maxY = 0;
	private boolean manualY = false;
	// true puts the smallest y at the top (time running down the chart)
	protected boolean downward = false;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	public void setHorizontalLabels(String[] labels) {
		horLabels = labels;
		invalidate();
	}

	public void setViewPort(double start, double size) {
		viewportStart = start;
		viewportSize = size;
		invalidate();
	}

	public void setMinMaxY(double min, double max) {
		minY = min;
		maxY = max;
		manualY = true;
		invalidate();
	}

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	protected String formatY(double value) {
		return String.valueOf((long) Math.round(value));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!manualY) {
			findMinMaxY();
		}
		if (viewportSize == 0) {
			findViewport();
		}
		paint.setTextSize(style.textSize);
		paint.setStyle(Paint.Style.FILL);
		float labelWidth = paint.measureText("000");
		float textHeight = style.textSize;
		RectF graph = new RectF(labelWidth + 8, textHeight / 2, getWidth() - 4, getHeight() - textHeight - 8);
		// vertical labels
		int numV = style.numVerticalLabels > 1 ? style.numVerticalLabels : 5;
		paint.setColor(style.verticalLabelsColor);
		paint.setTextAlign(style.verticalLabelsAlign);
		float lx = style.verticalLabelsAlign == Align.RIGHT ? labelWidth : 0;
		for (int i = 0; i < numV; i++) {
			double v = minY + (maxY - minY) * i / (numV - 1);
			canvas.drawText(formatY(v), lx, yToPx(v, graph) + textHeight / 3, paint);
		}
		// horizontal labels, spread evenly over the graph width
		if (horLabels != null && horLabels.length > 0) {
			paint.setColor(style.horizontalLabelsColor);
			paint.setTextAlign(Align.CENTER);
			for (int i = 0; i < horLabels.length; i++) {
				float x = horLabels.length == 1 ? graph.centerX()
						: graph.left + graph.width() * i / (horLabels.length - 1);
				canvas.drawText(horLabels[i], x, getHeight() - 4, paint);
			}
		}
		drawSeries(canvas, graph);
	}

	protected abstract void drawSeries(Canvas canvas, RectF graph);

	protected float xToPx(double x, RectF graph) {
		if (viewportSize == 0) {
			return graph.left;
		}
		return (float) (graph.left + (x - viewportStart) / viewportSize * graph.width());
	}

	protected float yToPx(double y, RectF graph) {
		if (maxY == minY) {
			return graph.centerY();
		}
		double f = (y - minY) / (maxY - minY);
		return (float) (downward ? graph.top + f * graph.height() : graph.bottom - f * graph.height());
	}

	private void findMinMaxY() {
		boolean first = true;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				if (first || d.valueY < minY) {
					minY = d.valueY;
				}
				if (first || d.valueY > maxY) {
					maxY = d.valueY;
				}
				first = false;
			}
		}
	}

	private void findViewport() {
		boolean first = true;
		double max = 0;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				if (first || d.valueX < viewportStart) {
					viewportStart = d.valueX;
				}
				if (first || d.valueX > max) {
					max = d.valueX;
				}
				first = false;
			}
		}
		viewportSize = max - viewportStart;
	}
}
