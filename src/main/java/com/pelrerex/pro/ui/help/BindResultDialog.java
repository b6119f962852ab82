/*
 * Shows a full-screen bind-success dialog that cannot be cancelled or closed by touching outside.
 * Its tip text and image depend on deviceType and on whether a BLE device is also bound. With a
 * WifiBedServerImpi server it fetches update info in the background while the user reads the
 * dialog. When the button is tapped, the dialog closes, the optional handler is told to finish its
 * activity, and either an upgrade flow starts or callBack opens the next screen. The caller's
 * intent extras are passed on, with "isFromBind" and "from" added.
 */
package com.pelrerex.pro.ui.help;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_WifiBed;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.ui.ConfigWifiRestOnActivity;
import com.pelrerex.pro.ui.SetAutoStartActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.UpgradeActivity;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.steward.R;

public class BindResultDialog extends Dialog {
	private TextView tvTitle;
	private TextView tvTips;
	private ImageView ivPic;

	private Button btnIKnown;

	private String TAG=getClass().getSimpleName();
	private String from;
	/**
	 * A value of 2 selects the BLE-pairing tips and, after the dialog, the instruction web page;
	 * any other value leads to the auto-start setup screen.
	 */
	private short deviceType;
	private DeviceServer server;
	private LongSocketUpdateInfo updateInfo;
    /**
     * Supplies the extras forwarded to the next screen; when none is given, onCreate replaces it
     * with an empty Intent so the getExtras calls never run on null.
     */
    private Intent intent;
    private Handler handler;
    private Context context;

	private BindResultDialog(Context context, int theme) {
		super(context, theme);
	}
	public BindResultDialog(Context context, short deviceType, String from){
		this(context, R.style.Dialog_FullScreen);
        this.context=context;
		this.deviceType=deviceType;
		this.from=from;
	}
    public BindResultDialog(Context context, short deviceType, String from, Handler handler){
        this(context, R.style.Dialog_FullScreen);
        this.context=context;
        this.deviceType=deviceType;
        this.from=from;
        this.handler=handler;
    }
    public BindResultDialog(Context context, short deviceType, String from, Handler handler, Intent intent){
        this(context, R.style.Dialog_FullScreen);
        this.intent=intent;
        this.context=context;
        this.deviceType=deviceType;
        this.from=from;
        this.handler=handler;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device server is read once at creation, and both the update check and the click
		// branching depend on its concrete type.
		server=SleepApplication.getScreenManager().getDeviceServer();
		if (intent==null){
			intent = new Intent();
		}
		setContentView(R.layout.dialog_bind_result);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		tvTitle=(TextView) findViewById(R.id.tv_title);
		tvTips=(TextView) findViewById(R.id.tv_tips);
		ivPic=(ImageView) findViewById(R.id.iv_pic);
		btnIKnown=(Button) findViewById(R.id.btn_known);
		btnIKnown.setOnClickListener(clickListener);
		tvTitle.setText(R.string.bind_success);
		if(deviceType==2){
			boolean bindRestOn=GlobalInfo.userInfo.bleDevice!=null;
			if(bindRestOn) {
				// Only BLE types 1 and 3 set a tip here; for any other type the tip keeps its text
				// from the layout, although the image still changes.
				if(GlobalInfo.userInfo.bleDevice.deviceType==1){
					tvTips.setText(context.getString(R.string.tips_bind_success_have_nox_, StringUtil.getNameString(R.string.reston, StringUtil.Product_name_reston)));
				}else if(GlobalInfo.userInfo.bleDevice.deviceType==3){
					tvTips.setText(context.getString(R.string.tips_bind_success_have_nox_, StringUtil.getNameString(R.string.pillow, StringUtil.Product_name_pillow)));
				}
				ivPic.setImageResource(R.drawable.bind_success_have_other_device);
			}else{
				tvTips.setText(R.string.tips_bind_success_no_other_device);
				ivPic.setImageResource(R.drawable.bind_success);
			}
		}else {
			// Moves the image from the centre to the top centre with a 20dp margin for non-2
			// device types.
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ivPic.getLayoutParams();
			p.removeRule(RelativeLayout.CENTER_IN_PARENT);
			p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			p.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dp20);
			ivPic.setLayoutParams(p);
            boolean bindLuna=false;
			if(bindLuna){
				tvTips.setText(context.getString(R.string.tips_bind_success_have_nox_, StringUtil.getNameString(R.string.pillow, StringUtil.Product_name_pillow)));
				ivPic.setImageResource(R.drawable.bind_success_have_other_device);
			}else{
				tvTips.setText(R.string.tips_bind_success_no_other_device);
				ivPic.setImageResource(R.drawable.bind_success);
			}
		}
		
		if(server instanceof WifiBedServerImpi){
			((WifiBedServerImpi)server).getUpdateInfo(new SleepCallBack() {
				
				@Override
				public void sleepCallBack(int result, Object obj) {
					LogUtil.log(TAG+" getUpdateInfo res:"+result+",obj:"+obj);
					if(result==0){
						updateInfo=(LongSocketUpdateInfo) obj;
						if(updateInfo!=null && updateInfo.getList()!=null){
							for(int i=0;i<updateInfo.getList().size();i++){
								// Entries whose device state is not 2 get the bound BLE device's
								// id, when a BLE device is bound.
								if(updateInfo.getList().get(i).getDeviceState()!=2 && GlobalInfo.userInfo.bleDevice!=null){
									updateInfo.getList().get(i).setDeviceId(GlobalInfo.userInfo.bleDevice.deviceId);
								}
							}
						}
					}
				}
			});
		}
	}
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v==btnIKnown){
				dismiss();
                if(handler!=null){
                    // The handler lets the calling screen close itself once the user has seen the
                    // result.
                    handler.sendEmptyMessage(ConfigWifiRestOnActivity.Activity_finish);
                }
				if(server instanceof OnlyRODeviceServerImpi){
					// The upgrade screen opens only when the collect state is not 1 and the server
					// reports an update for the bound BLE device type; otherwise the flow goes
					// straight to callBack.
					if(server.getCollectState()!=1
							&&server.deviceHasUpdate(GlobalInfo.userInfo.bleDevice.deviceType)){
						Intent intent = new Intent(context, UpgradeActivity.class);
                        // Starts from the caller's extras so their values reach the upgrade screen
                        // along with the added keys.
                        Bundle bundle=BindResultDialog.this.intent.getExtras();
                        if(bundle==null){
                            bundle=new Bundle();
                        }
						bundle.putShort("deviceType", GlobalInfo.userInfo.bleDevice.deviceType);
						bundle.putBoolean("isFromBind", true);
						bundle.putString("from", from);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
					}else{
						callBack.sleepCallBack(0, null);
					}
					
				}else if(server instanceof WifiBedServerImpi){
					if(server.getCollectState()!=1
							&&Sleep_Top_WifiBed.update(updateInfo, context, from)){
						// the upgrade flow has been started
					}else{
						callBack.sleepCallBack(0, null);
					}
				}else{
					callBack.sleepCallBack(0, null);
				}
				
			}
		}
	};

	private SleepCallBack callBack = new SleepCallBack() {
		
		@Override
		public void sleepCallBack(int result, Object obj) {
			// Only result 0 leads anywhere, and every call in this class passes 0.
			switch(result){
			case 0:
				if(deviceType==2){
					Intent intent=new Intent(context, WebViewUI.class);
					intent.putExtra("WebViewTitle", context.getString(R.string.title_nox_instruction));
					// The instruction URL is a format string filled with the current app language.
					intent.putExtra("LoadURL", String.format(WebUrlConfig.URL_NOX_INSTRUCTION, GlobalInfo.language));
					intent.putExtra("from", from);
					context.startActivity(intent);
				}else{
					Intent intent=new Intent(context, SetAutoStartActivity.class);
                    // Forwards the caller's extras to the auto-start screen so that screen also
                    // receives "isFromBind" and "from".
                    Bundle bundle=BindResultDialog.this.intent.getExtras();
                    if(bundle==null){
                        bundle=new Bundle();
                    }
					bundle.putBoolean("isFromBind", true);
					bundle.putString("from", from);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
				}
				break;
			}
		}
	};
}
