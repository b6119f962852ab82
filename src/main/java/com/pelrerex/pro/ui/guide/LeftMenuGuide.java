/*
 * Full-screen guide for the left menu whose hint images depend on the member count given to the
 * constructor. onCreate sets the hints' visibility from that count. The button dismisses the
 * dialog and saves false under "leftMenuGuide" in the "guide" preferences.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrerex.steward.R;

public class LeftMenuGuide extends Dialog{
	private String TAG = getClass().getSimpleName();
	
	private ImageView ivMember,ivSliding;
	private Button btnIKnow;
	private SharedPreferences mSetting;
	private int memberCount;

	private LeftMenuGuide(Context context, int theme){
		super(context, theme);
	} 
	
	public LeftMenuGuide(Context context, int memberCount, String value){
		this(context, R.style.Dialog_FullScreen);
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
		this.memberCount=memberCount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_leftmenu);
		setCancelable(false);
		ivMember=(ImageView)findViewById(R.id.iv_member);
		ivSliding=(ImageView)findViewById(R.id.iv_sliding);
		// Above one member the member hint shows, and above four the sliding hint shows too. For
		// example, 3 makes only ivMember visible and leaves ivSliding at its layout visibility,
		// while 0 or 1 hides both.
		if(memberCount>1){
			ivMember.setVisibility(View.VISIBLE);
			if(memberCount>4){
				ivSliding.setVisibility(View.VISIBLE);
			}
		}else{
			ivMember.setVisibility(View.GONE);
			ivSliding.setVisibility(View.GONE);
		}
		
		btnIKnow = (Button)findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				mSetting.edit().putBoolean("leftMenuGuide", false).commit();
			}
		});
	}
	
}
