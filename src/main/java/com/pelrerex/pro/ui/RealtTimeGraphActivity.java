/*
 * Demo screen that plots random points on a single heart graph. createGraph adds one RealTimeView
 * to the heart container and starts a background thread that feeds it a point every 100 ms. The
 * back button finishes the activity.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrerex.pro.view.RealTimeView;
import com.pelrerex.steward.R;

public class RealtTimeGraphActivity extends Activity implements View.OnClickListener{

	private RealTimeView heart_graph;
	private int x;
	
	private LinearLayout content_heart;
	private LinearLayout content_breath;
	private LinearLayout content_turnOver;

	private TextView title;
	private ImageView btn_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_realtime_graph);
		init();
	}
	
	// 初始化。。。
	private void init() {
		btn_back = (ImageView) findViewById(R.id.iv_left);
		btn_back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.dynamicCurve);
		
		content_heart = (LinearLayout) findViewById(R.id.graph_heart);
		content_breath = (LinearLayout) findViewById(R.id.graph_breath);
		
		createGraph();

	}

	private void createGraph() {
		heart_graph = new RealTimeView(this);
		heart_graph.setGraphLineColor(this.getResources().getColor(R.color.white_50));
		// feeds random demo points into the graph
		new Thread() {
			public void run() {
				super.run();
				// isDestroyed turns true only after onDestroy, so the thread keeps adding points
				// while the screen is paused; add is called off the main thread.
				while (!isDestroyed()) {
					// Each point moves 40 to the right; the cast gives a y value from 0 to 299.
					heart_graph.add(new PointF(x += 40, (int) (Math.random() * 300)));
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();

		// The breath container is looked up but receives no graph.
		content_heart.addView(heart_graph);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			finish();
			break;
		}
	}
}
