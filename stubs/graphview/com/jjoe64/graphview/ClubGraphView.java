// Stand-in for the GraphView library fork (com.jjoe64.graphview.ClubGraphView), which no registry
// serves: the week chart. Each data array is one day's bar at its x, running down from its first
// y (hour) to its last; each piece takes the colour of its point's type. The bars grow when animated.
package com.jjoe64.graphview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class ClubGraphView extends GraphView {

	public interface OnClubAnimListener {
		void onStart(int serailnumber);

		void onOver(boolean isallover, int serailnumber);
	}

	private static final int[] TYPE_COLORS = { 0xFF9E9E9E, 0xFF283593, 0xFF1E88E5, 0xFF4DD0E1, 0xFFFFB300 };

	private final int serailNumber;
	private List<GraphViewData[]> data;
	private OnClubAnimListener animListener;
	private boolean isAnima = false;
	private float progress = 1f;

	public ClubGraphView(Context context, String title, int serailNumber) {
		super(context, title);
		this.serailNumber = serailNumber;
		downward = true;
	}

	public void setData(List<GraphViewData[]> data) {
		this.data = data;
		invalidate();
	}

	public void setOnAnimListener(OnClubAnimListener l) {
		animListener = l;
	}

	public void setIsAnima(boolean isAnima) {
		this.isAnima = isAnima;
	}

	public void startAnima() {
		if (animListener != null) {
			animListener.onStart(serailNumber);
		}
		if (!isAnima) {
			progress = 1f;
			invalidate();
			if (animListener != null) {
				animListener.onOver(true, serailNumber);
			}
			return;
		}
		ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f).setDuration(800);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator a) {
				progress = (Float) a.getAnimatedValue();
				invalidate();
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				if (animListener != null) {
					animListener.onOver(true, serailNumber);
				}
			}
		});
		anim.start();
	}

	// hours past midnight are shown on the clock
	@Override
	protected String formatY(double value) {
		return String.valueOf(((long) Math.round(value) % 24 + 24) % 24);
	}

	@Override
	protected void drawSeries(Canvas canvas, RectF graph) {
		if (data == null) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		float half = graph.width() / (viewportSize > 0 ? (float) viewportSize : 8f) / 4;
		for (GraphViewData[] day : data) {
			if (day == null || day.length < 2) {
				continue;
			}
			float x = xToPx(day[0].valueX, graph);
			double end = day[0].valueY + (day[day.length - 1].valueY - day[0].valueY) * progress;
			for (int i = 0; i < day.length - 1 && day[i].valueY < end; i++) {
				int type = day[i].type;
				paint.setColor(TYPE_COLORS[type >= 0 && type < TYPE_COLORS.length ? type : 0]);
				canvas.drawRect(x - half, yToPx(day[i].valueY, graph), x + half,
						yToPx(Math.min(day[i + 1].valueY, end), graph), paint);
			}
		}
	}
}
