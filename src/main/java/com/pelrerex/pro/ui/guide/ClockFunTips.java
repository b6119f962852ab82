/*
 * Full-screen tip about the smart clock that can be closed only through its close icon or its set
 * button. Both controls dismiss the dialog and write false under "clockFunTips" in the "guide"
 * preferences. The set button also opens EditClockActivity with action "add". The context passed
 * to the constructor is kept so the click handler can build and start that Intent.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.ui.EditClockActivity;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.steward.R;

public class ClockFunTips extends Dialog{

	private ImageView ivClose;
	private Button btnSet;
	private SharedPreferences mSetting;
	private Context context;
	
	
	private ClockFunTips(Context context, int theme){
		super(context, theme);
	} 
	
	public ClockFunTips(Context context){
		this(context, R.style.Dialog_FullScreen);
		this.context=context;
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_fun_clock);
		// With both flags off, back presses and outside taps do nothing, so only the two listeners
		// below can close the dialog.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.fun_smart_clock_title);
		TextView tips_smart_clock = (TextView) findViewById(R.id.tips_smart_clock);
		tips_smart_clock.setText(StringUtil.getNameString(R.string.tips_smart_clock, StringUtil.Company_name));
		ivClose = (ImageView)findViewById(R.id.iv_close);
		btnSet = (Button)findViewById(R.id.btn_setclock);
		ivClose.setVisibility(View.VISIBLE);
		ivClose.setImageResource(R.drawable.iv_close_bg);
		
		ivClose.setOnClickListener(clickListener);
		btnSet.setOnClickListener(clickListener);
	}
	
	/**
	 * This listener is created with the object, before onCreate runs. The identity checks against
	 * ivClose and btnSet work because onCreate has assigned both fields before any click can
	 * arrive.
	 */
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == ivClose) {
				ClockFunTips.this.dismiss();
				mSetting.edit().putBoolean("clockFunTips", false).commit();
			} else if (v == btnSet) {
				ClockFunTips.this.dismiss();
				mSetting.edit().putBoolean("clockFunTips", false).commit();
				Intent intent=new Intent(context,EditClockActivity.class);
				intent.putExtra("action", "add");
				context.startActivity(intent);
			}
			
		}
	};
	
}
