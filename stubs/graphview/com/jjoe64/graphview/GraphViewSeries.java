// Stand-in for the GraphView library fork (com.jjoe64.graphview.GraphViewSeries): one series of points.
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

public class GraphViewSeries {
	final GraphViewData[] values;
	int color = 0xFFFFFFFF;

	public GraphViewSeries(GraphViewData[] values) {
		this.values = values;
	}
}
