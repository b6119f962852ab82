package com.pelrerex.pro.view.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The time wheel: the current item in the middle between two lines, its neighbours above and
 * below. Dragging by one item's height moves the wheel one item (dragging down goes back); a
 * cyclic wheel goes round, any other stops at its ends. Every change of the current item is told
 * to the changing listeners.
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;
	private WheelAdapter adapter;
	private boolean cyclic = false;
	private int currentItem = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastY;
	private float dragOffset = 0;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener l) {
		changingListeners.add(l);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = (index % count + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	private float itemHeight() {
		return getHeight() > 0 ? getHeight() / (float) VISIBLE_ITEMS
				: 36 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		int chars = adapter == null ? 2 : Math.max(2, adapter.getMaximumLength());
		setMeasuredDimension(resolveSize((int) ((chars * 14 + 24) * d), widthMeasureSpec),
				resolveSize((int) (VISIBLE_ITEMS * 36 * d), heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			dragOffset = 0;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			dragOffset += event.getY() - lastY;
			lastY = event.getY();
			float h = itemHeight();
			while (Math.abs(dragOffset) >= h) {
				int step = dragOffset > 0 ? -1 : 1;
				int before = currentItem;
				setCurrentItem(currentItem + step);
				dragOffset += step * h;
				if (before == currentItem) {
					// at the end of a wheel that does not go round
					dragOffset = 0;
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				dragOffset = 0;
			}
			invalidate();
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = itemHeight();
		float mid = getHeight() / 2f;
		float d = getResources().getDisplayMetrics().density;
		paint.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));
		paint.setStrokeWidth(d);
		canvas.drawLine(0, mid - h / 2, getWidth(), mid - h / 2, paint);
		canvas.drawLine(0, mid + h / 2, getWidth(), mid + h / 2, paint);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(h * 0.55f);
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			paint.setColor(i == 0 ? Color.WHITE : Color.argb(0x80, 0xFF, 0xFF, 0xFF));
			float y = mid + i * h + dragOffset;
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, y + h * 0.2f, paint);
		}
	}
}
