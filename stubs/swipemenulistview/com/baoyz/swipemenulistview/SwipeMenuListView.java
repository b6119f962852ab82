// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview.SwipeMenuListView), which
// no registry serves: a ListView whose rows show the created menu on a swipe to the left; a tap on a
// menu item goes to the listener with the row position and the item index.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener menuItemClickListener;
	private int openPosition = -1;
	private float downX, downY;
	private int downPosition = -1;
	private final int touchSlop;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		menuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
		menuItemClickListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (downPosition != -1 && Math.abs(dx) > touchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				// left opens the row's menu, right closes it
				setOpenPosition(dx < 0 ? downPosition : -1);
				downPosition = -1;
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setOpenPosition(int position) {
		openPosition = position;
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	private class MenuAdapter extends BaseAdapter {
		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					openPosition = -1;
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		public int getCount() {
			return adapter.getCount();
		}

		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			FrameLayout row = (FrameLayout) convertView;
			View content = adapter.getView(position, row == null ? null : row.getChildAt(0), parent);
			if (row == null) {
				row = new FrameLayout(getContext());
			}
			if (row.getChildAt(0) != content) {
				row.removeAllViews();
				row.addView(content);
			} else if (row.getChildCount() > 1) {
				row.removeViewAt(1);
			}
			if (position == openPosition && menuCreator != null) {
				row.addView(createMenuView(position), new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
			}
			return row;
		}

		private View createMenuView(final int position) {
			final SwipeMenu menu = new SwipeMenu(getContext());
			menuCreator.create(menu);
			LinearLayout layout = new LinearLayout(getContext());
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView tv = new TextView(getContext());
				tv.setGravity(Gravity.CENTER);
				tv.setText(item.title);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
				tv.setTextColor(item.titleColor);
				tv.setBackground(item.background);
				final int index = i;
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setOpenPosition(-1);
						if (menuItemClickListener != null) {
							menuItemClickListener.onMenuItemClick(position, menu, index);
						}
					}
				});
				layout.addView(tv, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			return layout;
		}
	}
}
