/*
 * Plays a looping "connecting" animation on a sleep label image and later puts a static image back
 * in its place. beginAnim_conning starts the animation and hides the message text.
 * stopAnim_conningAndSetImage stops only the animation this same instance last started, so the
 * start and stop calls must go through one shared instance.
 */
package com.pelrerex.pro.fragment.sleep;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.steward.R;

public class SleepAnimUtill {
	Handler handler;
	public SleepAnimUtill(TextView showMsg,Handler handler){
		this.showMsg=showMsg;
		this.handler=handler;
	}
	public SleepAnimUtill(TextView showMsg){
		this.showMsg=showMsg;
	}
	private TextView showMsg;
	private AnimationDrawable connectAnim;
	
	public void beginAnim_conning(ImageView ivSleepLabel,Activity activity){
		if(activity!=null){
			// An earlier run is stopped before connectAnim is overwritten, so no running animation
			// is left without a reference.
			if(connectAnim!=null&&connectAnim.isRunning()){
				connectAnim.stop();
			}
			ivSleepLabel.setImageDrawable(activity.getResources().getDrawable(R.drawable.begin_slepp_connecting));
			// The cast holds only while begin_slepp_connecting is an animation-list drawable; any
			// other drawable throws ClassCastException here.
			connectAnim = (AnimationDrawable) ivSleepLabel.getDrawable();
			connectAnim.start();
			showMsg.setVisibility(View.INVISIBLE);
			LogUtil.log("beginAnim_conning-----------");
		}
	}

    
	public void stopAnim_conning(ImageView ivSleepLabel) {
		stopAnim_conningAndSetImage(ivSleepLabel, R.drawable.btn_start2_text, false);
	}
	
	public void stopAnim_conningAndSetImage(ImageView ivSleepLabel,int resId, boolean isRightnow) {
		if(connectAnim!=null&&connectAnim.isRunning()){
			connectAnim.stop();
			ivSleepLabel.clearAnimation();
		}
		// The image is replaced even when no animation was running.
		ivSleepLabel.setImageResource(resId);
	}
	
}
