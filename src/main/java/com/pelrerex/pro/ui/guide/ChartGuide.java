/*
 * Full-screen guide for the chart screen that the back key cannot cancel. The constructor opens
 * the private "guide" preferences, and onCreate inflates the layout. Tapping its single button
 * dismisses the dialog and stores false under "chartGuide".
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelrerex.steward.R;

/**
 * 图表页面的引导框，点击后不再显示
 */
public class ChartGuide extends Dialog{
	private String TAG = getClass().getSimpleName();
	
	private Button btnIKnow;
	private SharedPreferences mSetting;
	
	/**
	 * This constructor is private, so every instance goes through the public constructor, which
	 * fixes the full-screen theme.
	 */
	private ChartGuide(Context context, int theme){
		super(context, theme);
	} 
	
	public ChartGuide(Context context){
		this(context, R.style.Dialog_FullScreen);
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_chart);
		setCancelable(false);
		btnIKnow = (Button)findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				mSetting.edit().putBoolean("chartGuide", false).commit();
			}
		});
	}
	
}
