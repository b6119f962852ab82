package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelrerex.steward.R;

/**
 * Full-screen guide that is dismissed by dragging the content left past a quarter of the screen
 * width. A shorter drag snaps it back to 0.
 */
public class DayReportGuide extends Dialog{
	private String TAG = getClass().getSimpleName();
	private int width,height;
	private View parent;
	private int startX;
	private boolean canTouch=true;
	
	private DayReportGuide(Context context, int theme){
		super(context, theme);
	} 
	
	public DayReportGuide(Context context){
		this(context, R.style.Dialog_FullScreen);
		// Width and height are read once here and bound every layout call below.
		width=context.getResources().getDisplayMetrics().widthPixels;
		height=context.getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_dayreport);
		setCancelable(false);
		parent=findViewById(R.id.parent);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean res=super.onTouchEvent(event);
		// After the slide-out starts, further touches are ignored so a drag cannot fight the
		// animation.
		if(!canTouch) return res;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX=(int)event.getX();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			int x=(int)parent.getX();
			// With width 1080, a release left of -270 slides out; anything else snaps back.
			if(x<-width/4){
				canTouch=false;
				new DissmissTask(x).execute();
			}else{
				parent.layout(0, 0, width, height);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int currentX=(int)event.getX();
			int move=currentX-startX;
			// The delta since the last event is added to the current position and then clamped to
			// [-width, 0].
			x=(int) (parent.getX()+move);
			if(x<-width){
				x=-width;
			}
			if(x>0){
				x=0;
			}
			parent.layout(x, 0, width+x, height);
			startX=currentX;
			break;
		default:
			break;
		}
		return res;
	}

	class DissmissTask extends AsyncTask<Void, Integer, Void> {
		int duration = 300;// 动画时长
		int sleep = 10;// 动画每帧的休眠时间ms
		int x;
		float speed;

		DissmissTask(int x) {
			this.x = x;
			// Step size in pixels per 10 ms frame. With width 1080 and x -300: 780/300*10 = 26
			// px.
			this.speed = (float) (width + x) / duration * sleep;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Each step moves at least 1 px, as speed is 0 when released at -width. The loop
			// exits only after x drops below -width, so the last published step triggers dismiss.
			while (x >= -width) {
				x = Math.min(x - 1, (int) (x - speed));
				SystemClock.sleep(sleep);
				publishProgress(x);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread and moves the view to the published x value.
			parent.layout(values[0], 0, values[0] + width, height);
			if (values[0] <= -width) {
				dismiss();
			}
		}
	}
	
}
