/*
 * Dialog that the back key cannot cancel, which plays a frame animation and keeps its only button
 * disabled for a fixed wait. A Handler posts the re-enable after waitTime. Clicking the enabled
 * button stops the animation and dismisses the dialog.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrerex.steward.R;

/**
 * Nox重启提示框，按钮在等待时间后才可点击
 */
public class NoxRebootDialog extends Dialog {

	private ImageView iv_pic;
	private Button btn_known;

	private AnimationDrawable animationDrawable;


	/**
	 * 1000*20 = 20 000 ms, so the button stays disabled for 20 seconds.
	 */
	private int waitTime=1000*20;
	
	private NoxRebootDialog(Context context, int theme) {
		super(context, theme);
	}

	public NoxRebootDialog(Context context) {
		this(context, R.style.Dialog_NotFullScreen);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_nox_reboot);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		iv_pic = (ImageView) findViewById(R.id.iv_pic);
		btn_known = (Button) findViewById(R.id.btn_known);

		iv_pic.setVisibility(View.VISIBLE);
		iv_pic.setImageResource(R.drawable.anim_reboot);
		// The cast relies on anim_reboot being an animation-list drawable. start() is called right
		// after the image is set, so the frames play at once.
		animationDrawable = (AnimationDrawable) iv_pic.getDrawable();
		animationDrawable.start();
		
		btn_known.setOnClickListener(clickListener);
		btn_known.setEnabled(false);
		// Created in onCreate on the UI thread, so the delayed Runnable runs there and may touch
		// the button.
		Handler handler=new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				btn_known.setEnabled(true);
			}
		}, waitTime);

	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_known:
				animationDrawable.stop();
				dismiss();
				break;

			}
		}
	};

}
