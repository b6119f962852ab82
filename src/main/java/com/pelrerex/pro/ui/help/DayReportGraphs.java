package com.pelrerex.pro.ui.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView.GraphViewData;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.DetailServer;
import com.pelrerex.steward.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The graphs of one day report, one row each in the given list: 1 sleep curve, 2 heart rate,
 * 3 breath rate, 4 temperature, 5 humidity, 6 noise, 7 light.
 */
public class DayReportGraphs extends BaseAdapter {

	private static final int[] TITLES = { R.string.core_graph_sleep, R.string.core_graph_heart, R.string.core_graph_breath,
			R.string.core_graph_temp, R.string.core_graph_humidity, R.string.core_graph_noise, R.string.core_graph_light };
	private static final int[] COLORS = { 0xFF5C6BC0, 0xFFE53935, 0xFF26A69A, 0xFFFB8C00, 0xFF1E88E5, 0xFF8E24AA,
			0xFFF9A825 };

	/**
	 * One graph: its type and its points (x in seconds from the start).
	 */
	public static class GraphItemBean {
		public byte type;
		public float[] xs;
		public float[] ys;
	}

	private final Context context;
	private List<GraphItemBean> list = new ArrayList<GraphItemBean>();

	public DayReportGraphs(Context context, ListView listView) {
		this.context = context;
		listView.setAdapter(this);
	}

	/**
	 * The graph of the type for the day, or null when the day has no data for it.
	 */
	public GraphItemBean getGraphBean(DayServer.DataBean dataBean, byte type) {
		Detail detail = dataBean.getDetail();
		Summary summ = dataBean.getSumm();
		if (detail == null || summ == null || type < 1 || type > 7) {
			return null;
		}
		int step = summ.getRecordStep();
		GraphItemBean bean = new GraphItemBean();
		bean.type = type;
		if (type == 1) {
			GraphViewData[] data = new DetailServer().getSleepGraphData(detail, step, summ.getSource());
			if (data == null || data.length == 0) {
				return null;
			}
			bean.xs = new float[data.length];
			bean.ys = new float[data.length];
			for (int i = 0; i < data.length; i++) {
				bean.xs[i] = (float) data[i].valueX;
				bean.ys[i] = (float) data[i].valueY;
			}
			return bean;
		}
		float[] ys = null;
		if (type == 2 && detail.getHeartRate() != null) {
			ys = new float[detail.getHeartRate().length];
			for (int i = 0; i < ys.length; i++) {
				ys[i] = detail.getHeartRate()[i];
			}
		} else if (type == 3 && detail.getBreathRate() != null) {
			ys = new float[detail.getBreathRate().length];
			for (int i = 0; i < ys.length; i++) {
				ys[i] = detail.getBreathRate()[i] & 0xFF;
			}
		} else if (type > 3) {
			int[] env = type == 4 ? detail.geteTemp() : type == 5 ? detail.geteHumidity() : type == 6 ? detail.geteNoise()
					: detail.geteLight();
			if (env != null) {
				ys = new float[env.length];
				for (int i = 0; i < ys.length; i++) {
					ys[i] = env[i];
				}
			}
		}
		if (ys == null || ys.length == 0) {
			return null;
		}
		bean.ys = ys;
		bean.xs = new float[ys.length];
		// Environment values come one every few minutes over the whole night.
		float dx = type > 3 ? (float) summ.getRecordCount() * step / ys.length : step;
		for (int i = 0; i < ys.length; i++) {
			bean.xs[i] = i * dx;
		}
		return bean;
	}

	public void setDataAndNotify(List<GraphItemBean> list) {
		this.list = list == null ? new ArrayList<GraphItemBean>() : list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		if (convertView instanceof LinearLayout) {
			row = (LinearLayout) convertView;
		} else {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);
			int pad = dp(8);
			row.setPadding(pad, pad, pad, pad);
			TextView title = new TextView(context);
			title.setTextColor(0xFF212121);
			title.setTextSize(15);
			row.addView(title);
			row.addView(new LineView(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));
		}
		GraphItemBean bean = list.get(position);
		((TextView) row.getChildAt(0)).setText(TITLES[bean.type - 1]);
		((LineView) row.getChildAt(1)).setBean(bean);
		return row;
	}

	private int dp(int v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
	}

	/**
	 * Draws one graph as a line; heart and breath values of 0 (no reading) break the line.
	 */
	private static class LineView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private GraphItemBean bean;

		LineView(Context context) {
			super(context);
			paint.setStrokeWidth(3);
		}

		void setBean(GraphItemBean bean) {
			this.bean = bean;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			paint.setColor(0x66000000);
			canvas.drawLine(0, h - 1, w, h - 1, paint);
			if (bean == null || bean.xs.length == 0) {
				return;
			}
			boolean gaps = bean.type == 2 || bean.type == 3;
			float minX = bean.xs[0], maxX = bean.xs[0], minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
			for (int i = 0; i < bean.xs.length; i++) {
				minX = Math.min(minX, bean.xs[i]);
				maxX = Math.max(maxX, bean.xs[i]);
				if (!gaps || bean.ys[i] > 0) {
					minY = Math.min(minY, bean.ys[i]);
					maxY = Math.max(maxY, bean.ys[i]);
				}
			}
			if (minY > maxY) {
				return;
			}
			float rx = maxX > minX ? w / (maxX - minX) : 0;
			float ry = maxY > minY ? (h - 8) / (maxY - minY) : 0;
			paint.setColor(COLORS[bean.type - 1]);
			for (int i = 1; i < bean.xs.length; i++) {
				if (gaps && (bean.ys[i - 1] <= 0 || bean.ys[i] <= 0)) {
					continue;
				}
				canvas.drawLine((bean.xs[i - 1] - minX) * rx, h - 4 - (bean.ys[i - 1] - minY) * ry, (bean.xs[i] - minX) * rx,
						h - 4 - (bean.ys[i] - minY) * ry, paint);
			}
		}
	}
}
