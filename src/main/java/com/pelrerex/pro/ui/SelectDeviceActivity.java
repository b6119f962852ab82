/*
 * Shows the device kinds a user can set up and sends a tap to the BLE or Nox setup screen, passing
 * this screen's intent extras on. The "from" extra sets the mode. With "myDevice", the back arrow
 * is shown and the global user is checked for an already bound device first. Other callers get a
 * no-device button instead, and "createAccount" also blocks the back key. For a bound Nox the user
 * can confirm an unbind, which UnBindTask sends to the server; on success the task clears that
 * device from GlobalInfo.userInfo and goes on to the matching setup screen.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.DeviceListAdapter;
import com.pelrerex.pro.ui.help.DeviceListAdapter.DeviceHolder;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDeviceActivity extends BaseActivity {
	/**
	 * Read from the intent in initUI; when the extra is absent it stays null, and the equals
	 * checks treat that as a caller other than "myDevice".
	 */
	private String from;
	private ListView listView;
	private DeviceListAdapter adapter;
	private Animation transAnim1, transAnim2, transAnim3;
	private List<DeviceHolder> devicesList;
	private Button btnNoDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectdevice);
	
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView)findViewById(R.id.iv_left);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		btnNoDevice = (Button)findViewById(R.id.btn_try);
		listView = (ListView)findViewById(R.id.list_add_devices);
		listView.setOnItemClickListener(onItemClick);
	}
	
	/**
	 * Only loop indexes 0, 3, 4 and 5 add an entry, so the list holds four items in that order.
	 * Their deviceState values, 3, 4, 8 and 6, are the types the click handler acts on.
	 */
	public void initDevices(){
		devicesList = new ArrayList<DeviceHolder>();
		for(int i=0;i<8;i++) {
			switch (i) {
			case 0:
				DeviceHolder dh1 = new DeviceHolder();
				dh1.titieRes = StringUtil.getNameString(R.string.pillow, StringUtil.Product_name_pillow);
				dh1.descRes = R.string.pillow_desc;
				dh1.iconRes = R.drawable.selectdevice_pillow;
				dh1.deviceState = 3;
				devicesList.add(dh1);
				break;
			case 3:
				DeviceHolder dh4 = new DeviceHolder();
				dh4.titieRes = StringUtil.getNameString(R.string.title_reston_wifi, StringUtil.Product_name_reston);
				dh4.descRes = R.string.device_desc1;
				dh4.iconRes = R.drawable.reston_wifi;
				dh4.deviceState = 4;
				devicesList.add(dh4);
				break;
			case 4:
				DeviceHolder dh5 = new DeviceHolder();
				dh5.titieRes = StringUtil.getNameString(R.string.title_doubleWifiDevice, StringUtil.Product_name_bed);
				dh5.descRes = R.string.device_desc1;
				dh5.iconRes = R.drawable.wifi_double;
				dh5.deviceState = 8;
				devicesList.add(dh5);
				break;
			case 5:
				DeviceHolder dh6 = new DeviceHolder();
				dh6.titieRes = StringUtil.getNameString(R.string.title_simpleWifiDevice, StringUtil.Product_name_bed);
				dh6.descRes = R.string.device_desc1;
				dh6.iconRes = R.drawable.wifi_single;
				dh6.deviceState = 6;
				devicesList.add(dh6);
				break;
				
			default:
				break;
			}
		}
	}
	
	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnNoDevice.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		initDevices();
		adapter = new DeviceListAdapter(devicesList, this);
		listView.setAdapter(adapter);
		from = getIntent().getStringExtra("from");
		
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.select_your_device);
		
		transAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.2F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		transAnim1.setDuration(800);
		transAnim1.setStartOffset(200);
		
		transAnim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.2F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		transAnim2.setDuration(800);
		transAnim2.setStartOffset(500);
		
		transAnim3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.2F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		transAnim3.setDuration(800);
		transAnim3.setStartOffset(800);
		
		// Callers other than "myDevice" get no back arrow; they leave through the no-device button
		// or by picking a device.
		if ("myDevice".equals(from)) {
			ivLeft.setVisibility(View.VISIBLE);
			btnNoDevice.setVisibility(View.GONE);
		} else {
			ivLeft.setVisibility(View.GONE);
			btnNoDevice.setVisibility(View.VISIBLE);
		}
	}
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row position indexes devicesList directly, so the order built in initDevices
			// decides which type a row starts.
			short deviceType = devicesList.get(position).deviceState;
			// Types 1, 3, 4, 6 and 8 share the BLE path and 2 takes the Nox path; any other value
			// does nothing. In "myDevice" mode an existing BLE device only shows a tip, while an
			// existing Nox offers an unbind first; from any other caller the setup screen opens
			// directly.
			switch (deviceType) {
			case 1:
			case 3:
			case 4:
			case 6:
			case 8:
				if ("myDevice".equals(from)) {
					if (GlobalInfo.userInfo.bleDevice != null) {
						showTips();
					} else {
						go2AddBleDevice(deviceType);
					}
				} else {
					go2AddBleDevice(deviceType);
				}
				break;
			case 2:
				if ("myDevice".equals(from)) {
					if (GlobalInfo.userInfo.nox != null) {
						unbindNox();
					} else {
						go2AddLuna();
					}
				} else {
					go2AddLuna();
				}
				break;
			}
		}
	};

	@Override
	public void onSleepClick(View v) {
		if(ivLeft == v) {
			exit();
		} else if(btnNoDevice == v) {
			// Leaves without adding a device: the device server is set up, the main screen opened
			// and this screen closed.
			LoginHelper.initDeviceServer();
			startActivity(MainActivity.class);
			exit();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the account-creation flow cannot leave this screen with
		// that key; other keys and callers get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && "createAccount".equals(from)){
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void showTips() {
		TipsDialog warnDialog = new TipsDialog(mContext);
		warnDialog.setInfo(R.string.tips_already_bind_ble_title, R.string.tips_already_bind_ble_msg);
		warnDialog.show();
	}
	
	private void unbindNox() {
		final YesNoDialog warnDialog = new YesNoDialog(mContext);
		// The message includes the name of the currently bound Nox, taken from the global user
		// info.
		String msg = getString(R.string.rebind_luna_tips, GlobalInfo.userInfo.nox.deviceName);
		warnDialog.setInfo(R.string.already_bind_luna, msg);
		warnDialog.setBtnLabel(R.string.unbind, R.string.not_unbind);
		warnDialog.setOnYesBtnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				warnDialog.dismiss();
				// The unbind asks for type 2, matching the Nox this dialog is about.
				new UnBindTask(mContext, (short) 2).execute();
			}
		});
		warnDialog.show();
	}
	
	private void go2AddBleDevice(short deviceType) {
		Intent intent = new Intent(mContext, AddBleDeviceActivity.class);
		// Reuses this screen's extras, such as "from", and adds the chosen type under "deviceType"
		// for the setup screen.
		Bundle bundle = getIntent().getExtras();
		bundle.putShort("deviceType", deviceType);
		intent.putExtras(bundle);
		startActivity4I(intent);
	}
	
	private void go2AddLuna() {
		Intent intent = new Intent(mContext, AddNoxActivity.class);
		intent.putExtras(getIntent().getExtras());
		startActivity4I(intent);
	}
	
	class UnBindTask extends BaseTask<Void, Void, Boolean> {
		short deviceType;
		String errMsg;
		LoadingDialog loadingDialog;
		
		UnBindTask(Context context, short deviceType) {
			super(context);
			this.deviceType = deviceType;
			
		}
		
		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				// The id comes from the bound Nox for type 2 and from the bound BLE device
				// otherwise, so the matching field must be set before the task runs.
				args.put("deviceType", String.valueOf(deviceType));
				if(deviceType == 2) {
					args.put("deviceId", GlobalInfo.userInfo.nox.deviceId);
				} else {
					args.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);
				}
				
				String res = HttpUtil.sendPost(WebUrlConfig.URL_UNBIND_DEVICE, args);
				LogUtil.log(TAG+" unbind res:"+res);
				if(res != null) {
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					if(status == 0) {
						// Clearing the global field on success lets later taps in "myDevice" mode
						// treat that slot as free.
						if(deviceType == 2) {
							GlobalInfo.userInfo.nox = null;
						} else {
							GlobalInfo.userInfo.bleDevice = null;
						}
						result = true;
					} else {
						errMsg = json.optString("msg");
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// False on a non-zero status, no response or a caught exception; only a server status
			// sets errMsg.
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			if(result) {
				DialogUtil.showTips(mContext, R.string.unbind_success);
				// After a successful unbind the user goes on to setup: type 2 opens the Nox
				// screen, type 1 opens the BLE screen with type 3, and any other type opens the
				// BLE screen with type 1.
				if(deviceType == 2) {
					go2AddLuna();
				} else  if(deviceType == 1){
					go2AddBleDevice((short) 3);
				} else {
					go2AddBleDevice((short) 1);
				}
			} else {
				// A missing "msg" or a failure before any reply leaves this empty, so the generic
				// unbind failure text is shown.
				if(TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.unbind_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
			
		}
		
	}

}
