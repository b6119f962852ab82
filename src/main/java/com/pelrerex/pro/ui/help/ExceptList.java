package com.pelrerex.pro.ui.help;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.pelrerex.pro.ui.MainActivity;

/**
 * The exception icons of the main screen (MainActivity.exceptDrawable, drawable ids). startMove
 * turns the gallery to the next icon every few seconds; a tap reports the icon's drawable id.
 */
public class ExceptList extends BaseAdapter {

	public interface ExceptionIconClickListener {
		void onExceptionIconClick(View view, int iconRes);
	}

	private static final long MOVE_DELAY = 3000;

	private final MainActivity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ExceptionIconClickListener listener;
	private Gallery gallery;

	public ExceptList(MainActivity activity) {
		this.activity = activity;
	}

	public void setExceptionIconClickListener(ExceptionIconClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return MainActivity.exceptDrawable.size();
	}

	@Override
	public Object getItem(int position) {
		return MainActivity.exceptDrawable.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
		final int res = MainActivity.exceptDrawable.get(position);
		iv.setImageResource(res);
		iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onExceptionIconClick(v, res);
				}
			}
		});
		return iv;
	}

	private final Runnable moveTask = new Runnable() {
		@Override
		public void run() {
			int count = getCount();
			if (gallery != null && count > 1) {
				gallery.setSelection((gallery.getSelectedItemPosition() + 1) % count, true);
			}
			handler.postDelayed(this, MOVE_DELAY);
		}
	};

	public void startMove(Gallery gallery) {
		this.gallery = gallery;
		handler.removeCallbacks(moveTask);
		handler.postDelayed(moveTask, MOVE_DELAY);
	}

	public void onDestory() {
		handler.removeCallbacks(moveTask);
		gallery = null;
	}
}
