// Stand-in for the GraphView library fork (com.jjoe64.graphview.GraphViewStyle), which no registry
// serves: the label look of a graph.
package com.jjoe64.graphview;

import android.graphics.Color;
import android.graphics.Paint.Align;

public class GraphViewStyle {
	float textSize = 24;
	int horizontalLabelsColor = Color.WHITE;
	int verticalLabelsColor = Color.WHITE;
	Align verticalLabelsAlign = Align.LEFT;
	int numVerticalLabels = 0;

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setHorizontalLabelsColor(int color) {
		horizontalLabelsColor = color;
	}

	public void setVerticalLabelsColor(int color) {
		verticalLabelsColor = color;
	}

	public void setVerticalLabelsAlign(Align align) {
		verticalLabelsAlign = align;
	}

	public void setNumVerticalLabels(int num) {
		numVerticalLabels = num;
	}
}
