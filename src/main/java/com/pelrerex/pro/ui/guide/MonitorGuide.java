/*
 * Full-screen guide for the monitor screen that closes through its button, which saves false under
 * "monitorGuide", or by swiping its content view to the right. onTouchEvent drags the view between
 * 0 and the screen width. A release past a quarter of the width starts DissmissTask, which slides
 * the view off on a background thread and dismisses the dialog once it reaches the right edge.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.pelrerex.steward.R;

public class MonitorGuide extends Dialog{
	private String TAG = getClass().getSimpleName();
	private int width,height;
	private View parent;
	private Button btnIKnow;
	private int startX;
	/**
	 * Cleared when the dismiss animation starts, so later touches cannot move the view while it
	 * slides out.
	 */
	private boolean canTouch=true;
	private SharedPreferences mSetting;
	private boolean exceptionTipsShow;
	
	private MonitorGuide(Context context, int theme){
		super(context, theme);
	} 
	
	public MonitorGuide(Context context,boolean exceptionTipsShow){
		this(context, R.style.Dialog_FullScreen);
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
		this.exceptionTipsShow=exceptionTipsShow;
		width=context.getResources().getDisplayMetrics().widthPixels;
		height=context.getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_monitor);
		setCancelable(false);
		parent=findViewById(R.id.parent);
		
		btnIKnow = (Button)findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				mSetting.edit().putBoolean("monitorGuide", false).commit();
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean res=super.onTouchEvent(event);
		if(!canTouch) return res;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX=(int)event.getX();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			int x=(int)parent.getX();
			// Integer division sets the threshold: with width 1080 the view must be past 270 px,
			// otherwise it snaps back to 0.
			if(x>width/4){
				canTouch=false;
				new DissmissTask(x).execute();
			}else{
				parent.layout(0, 0, width, height);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int currentX=(int)event.getX();
			// startX is reset after every move, so move is the delta since the previous event,
			// added to the view's current x.
			int move=currentX-startX;
			x=(int) (parent.getX()+move);
			if(x<0){
				x=0;
			}
			if(x>width){
				x=width;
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
			// Pixels per 10 ms frame: width 1080 released at 300 gives 780/300*10 = 26 px per
			// frame, so about 30 frames.
			this.speed = (float) (width - x) / duration * sleep;
		}

		@Override
		protected Void doInBackground(Void... params) {
			do {
				// Each step moves at least 1 px even when speed truncates to 0. The loop stops
				// once x reaches width, so the last published value triggers dismiss.
				x = Math.max(x + 1, (int) (x + speed));
				SystemClock.sleep(sleep);
				publishProgress(x);
			} while (x < width);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int pos = values[0];
			parent.layout(pos, 0, pos + width, height);
			if (pos >= width) {
				dismiss();
			}
		}
	}
}
