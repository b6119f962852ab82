// Stand-in for the GraphView library fork (com.jjoe64.graphview.LineGraphView), which no registry
// serves: draws each series as a line; BedBean marks an in/out-of-bed point of the day graph.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class LineGraphView extends GraphView {

	public static class BedBean {
		private float x;
		private float y;
		private int status;
		private int statusValue;
		private boolean wake;
		private GraphViewData data;

		public float getX() {
			return x;
		}

		public void setX(float x) {
			this.x = x;
		}

		public float getY() {
			return y;
		}

		public void setY(float y) {
			this.y = y;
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

		public boolean isWake() {
			return wake;
		}

		public void setWake(boolean wake) {
			this.wake = wake;
		}

		public GraphViewData getData() {
			return data;
		}

		public void setData(GraphViewData data) {
			this.data = data;
		}
	}

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	protected void drawSeries(Canvas canvas, RectF graph) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		for (GraphViewSeries s : series) {
			paint.setColor(s.color);
			for (int i = 1; i < s.values.length; i++) {
				canvas.drawLine(xToPx(s.values[i - 1].valueX, graph), yToPx(s.values[i - 1].valueY, graph),
						xToPx(s.values[i].valueX, graph), yToPx(s.values[i].valueY, graph), paint);
			}
		}
	}
}
