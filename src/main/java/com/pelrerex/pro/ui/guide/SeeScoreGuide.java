/*
 * Shows a full-screen guide dialog that the back key cannot close, only its button; a tap on that
 * button closes the dialog and stores false under "seeScoreGuide" in the private "guide"
 * preferences.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelrerex.steward.R;

public class SeeScoreGuide extends Dialog {

	private Button btnIKnow;
	private String TAG=getClass().getSimpleName();
	private SharedPreferences mSetting;
	
	private SeeScoreGuide(Context context, int theme) {
		super(context, theme);
	}

	public SeeScoreGuide(Context context) {
		this(context, R.style.Dialog_FullScreen);
		// The preferences are opened here, not in onCreate, so the click handler always has them
		// ready.
		mSetting=context.getSharedPreferences("guide", Context.MODE_PRIVATE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_seescore);
		setCancelable(false);	
		btnIKnow=(Button) findViewById(R.id.btn_iknow);
        btnIKnow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v==btnIKnow){
					dismiss();
					// The flag is written after dismiss(), and commit() writes it synchronously on
					// the UI thread.
					mSetting.edit().putBoolean("seeScoreGuide", false).commit();
				}
			}
		});
	}


	

}
