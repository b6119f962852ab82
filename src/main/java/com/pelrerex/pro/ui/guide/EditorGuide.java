/*
 * Full-screen guide for the editor, built the same way as the other guide dialogs. The constructor
 * loads the "guide" preferences, and onCreate shows the layout with cancel turned off. The only
 * button dismisses the dialog and saves false under "editorGuide".
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelrerex.steward.R;

public class EditorGuide extends Dialog{
	private String TAG = getClass().getSimpleName();
	
	private Button btnIKnow;
	private SharedPreferences mSetting;
	
	private EditorGuide(Context context, int theme){
		super(context, theme);
	} 
	
	public EditorGuide(Context context){
		this(context, R.style.Dialog_FullScreen);
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_editor);
		setCancelable(false);
		btnIKnow = (Button)findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				// commit() writes synchronously, so the flag is already persisted when onClick
				// returns.
				mSetting.edit().putBoolean("editorGuide", false).commit();
			}
		});
	}
	
}
