/*
 * Adds a Bluetooth bed or mattress device to the user's account, from scanning to binding. The
 * activity scans for BLE devices and lists only those whose names start with the prefix for the
 * requested deviceType. A tap on a listed device either binds it at once (type 4) or first runs
 * CheckBindTask, which reads the device's real type over BLE. A double mattress (type 8) also asks
 * the user for a left or right position. BindTask then checks the device's Wi-Fi state, logs into
 * the socket server, waits up to 20 s for an online report, and binds; its result code picks
 * between the bind result dialog and the Wi-Fi password screen. The selected device, the loading
 * dialog and the server object are shared across these steps.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.LogUtil;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.bluetooth.wifi.BleHelperWifiConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.fragment.RealSleepAndDayReportFragment;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.ui.help.BindResultDialog;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.BluetoothUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.steward.R;

public class ScanDeviceActivity extends BaseActivity {
	private WifiBedServerImpi server;
	private short deviceType;
	private BleHelperWifiConfig bleHelper;
	private SearchBleDeviceActivity.RestOnAdapter restonAdapter;
	private ListView listView;
	private LoadingDialog loadingDialog;
	private Button btnScan;
	private BleDevice device;
	/**
	 * Becomes true once the first device that passes the name filter is listed; until then, list
	 * taps are ignored.
	 */
	private boolean scaned = false;
	/**
	 * Set from the position dialog: 0 for the left radio button, 1 for the right.
	 */
	private byte isLeft;
	/**
	 * Built only in createAutoBedSelectDialog, which is reached only for a double mattress (type
	 * 8).
	 */
	private Dialog selectRightLift;
	private String from;
	private TextView tips_select;
	private ImageView refresh;
	
	/**
	 * Result codes returned by BindTask: 3 means the device has no Wi-Fi connection, 4 means
	 * bound, 5 means failed. They are compared with the Integer result after unboxing.
	 */
	private static final byte CheckWifi_noConn = 3;
	private static final byte CheckBind_err = -1;
	private static final byte CheckBind_hadBind = 1;
	private static final byte Bind_err = 5;
	private static final byte Bind_Success = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_ble);
		// Defaults to 1 when the extra is missing; initUI and the scan filter only have cases for
		// 4, 6 and 8, so other types keep the default title and list every named device.
		deviceType = getIntent().getShortExtra("deviceType", (short) 1);
		findView();
		initListener();
		initUI();
		// The server is built with the same deviceType, and its BLE side is set up here, after the
		// UI and the scan have already started.
		server=new WifiBedServerImpi(deviceType);
		server.initBle(this);
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.list);
		btnScan=(Button) findViewById(R.id.btn_scan);
		tips_select=(TextView) findViewById(R.id.tips_select);
		refresh=(ImageView) findViewById(R.id.iv_refreshBle);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnScan.setOnClickListener(this);
		listView.setOnItemClickListener(onItemClickListener);
		refresh.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		switch (deviceType) {
		case 4:
			tvTitle.setText(getString(R.string.add_device_,StringUtil.getNameString(R.string.title_reston_wifi, StringUtil.Product_name_reston)));
			tips_select.setText(getString(R.string.tips_select_device_id_,StringUtil.getNameString(R.string.title_reston_wifi, StringUtil.Product_name_reston)));
			break;
		case 6:
			tvTitle.setText(getString(R.string.add_device_,StringUtil.getNameString(R.string.Label_wifiResontSingle, StringUtil.Product_name_bed)));
			tips_select.setText(getString(R.string.tips_select_device_id_,StringUtil.getNameString(R.string.Label_wifiResontSingle, StringUtil.Product_name_bed)));
			break;
		case 8:
			tvTitle.setText(getString(R.string.add_device_,StringUtil.getNameString(R.string.Label_wifiResontDouble, StringUtil.Product_name_bed)));
			tips_select.setText(getString(R.string.tips_select_device_id_,StringUtil.getNameString(R.string.Label_wifiResontDouble, StringUtil.Product_name_bed)));
			break;
		}
		
		from=getIntent().getStringExtra("from");
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		bleHelper = BleHelperWifiConfig.getInstance(this);
		restonAdapter = new SearchBleDeviceActivity.RestOnAdapter(null, this);
		listView.setAdapter(restonAdapter);
		refresh.setVisibility(View.VISIBLE);
		// With Bluetooth off, the system enable prompt is shown instead, and onActivityResult
		// starts the scan once the user accepts.
		if(BluetoothUtil.isBluetoothOpen(mContext)){
			bleHelper.scanBleDevice(bleScanListener);
		}else{
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);  
            startActivityForResult(enabler, BleHelper.REQCODE_OPEN_BT);
		}
		
	}
	
	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else {
			switch (v.getId()) {
			case R.id.btn_ok:
				RadioGroup rg = (RadioGroup) selectRightLift.findViewById(R.id.rg_select_position);
				int checkId = rg.getCheckedRadioButtonId();
				// -1 means no radio button is checked; the break leaves the dialog open and skips
				// binding until a position is chosen.
				if(checkId==-1){
					TipsDialog dialog = new TipsDialog(mContext);
					dialog.setInfo(0, R.string.tips_select_monitor_position);
					dialog.show();
					break;
				}else{
					if(checkId==R.id.rb_left){
						isLeft=0;
						device.isLeft=isLeft;
					}else if(checkId==R.id.rb_right){
						isLeft=1;
						device.isLeft=isLeft;
					}
				}
				// The dialog is closed before binding so that BindTask's loading dialog is
				// visible.
				selectRightLift.dismiss();
				new BindTask(mContext).execute();
				break;
			case R.id.iv_refreshBle:
				// Refresh does nothing while a scan is running; otherwise it clears the list first
				// so stale devices are not kept.
				if(!bleHelper.isScan()){
					if(BluetoothUtil.isBluetoothOpen(mContext)){
						restonAdapter.clearData();
						restonAdapter.notifyDataSetChanged();
						bleHelper.scanBleDevice(bleScanListener);
					}else{
						Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);  
			            startActivityForResult(enabler, BleHelper.REQCODE_OPEN_BT);
					}
				}
				break;
			}
		}
	}
	
	public void createAutoBedSelectDialog() {
		selectRightLift = new Dialog(this, R.style.myDialog);
		View v = LayoutInflater.from(this).inflate(R.layout.layout_selector_left, null);
		View ok=v.findViewById(R.id.btn_ok);

		// The OK button goes through the activity's own click handling, which reaches
		// onSleepClick's btn_ok case.
		ok.setOnClickListener(this);
		selectRightLift.setContentView(v);
		selectRightLift.show();
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Stops the scan before binding so that no new results arrive while the chosen device
			// is in use.
			if (scaned) {
				bleHelper.stopScan();
				device = restonAdapter.getItem(position);
				// Type 4 skips the BLE type check and binds at once; types 6 and 8 must first
				// confirm the real device type.
				if(deviceType==4){
					device.deviceType=deviceType;
					new BindTask(mContext).execute();
				}else{
					new CheckBindTask().execute();
				}	
			}
		}
	};
	
	private BleHelperWifiConfig.BleScanListener bleScanListener = new BleHelperWifiConfig.BleScanListener() {

		@Override
		public void onBleScan(final BleDevice device) {
			// Scan callbacks may arrive off the main thread, so adapter changes are posted with
			// runOnUiThread.
			if (device != null && !TextUtils.isEmpty(device.deviceName)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						switch (deviceType) {//过滤出与册到设备类型所对应的ble设备
						case 4:
							// The return only exits the Runnable and drops this device; for
							// example, a device named "M12" is not listed while deviceType is 4.
							if(!device.deviceName.startsWith("Z3")){
								return;
							}
							break;
							
						case 6:
						case 8:
							if(!device.deviceName.startsWith("M")){
								return;
							}
							break;
						}
						scaned = true;
						restonAdapter.addBleDevice(device);
						restonAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void onBleScanFinish() {
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Restarts scanning only when the enable request came from this screen, the user accepted,
		// and no scan is already running.
		if(requestCode==BleHelper.REQCODE_OPEN_BT&&resultCode==RESULT_OK&&!bleHelper.isScan()){
			bleHelper.scanBleDevice(bleScanListener);
		}
	}

	@Override
	protected void onDestroy() {
		if(bleHelper!=null)
			bleHelper.stopScan();
		super.onDestroy();
	}
	
	class CheckBindTask extends AsyncTask<Void, Void, Boolean>{
		/**
		 * -1 is the failure value; doInBackground reports success for any other type.
		 */
		short dType=-1;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog=new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.check_bind);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			dType=server.getDeviceType(device);
			LogUtil.log(TAG+" getDeviceType:"+dType);
			return dType!=-1?true:false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){//查询设备成功
				// A device of another type is refused: the BLE link is closed, and the message
				// matches the requested single or double mattress.
				if(dType!=deviceType){//设备类型不同，关闭蓝牙重新选择
					server.closeBle();
					loadingDialog.dismiss();
					int titleRes=R.string.connect_fail,msgRes=0;
					switch (deviceType) {
					case 6:
						msgRes=R.string.bind_single_mattress_err;
						break;
					case 8:
						msgRes=R.string.bind_double_mattress_err;
						break;
					}
					TipsDialog dialog = new TipsDialog(mContext);
					dialog.setInfo(titleRes, msgRes);
					dialog.show();
				}else{//设备类型相同
					device.deviceType = deviceType;
					switch (deviceType) {
					case 6://单人床垫，连接、登录、绑定
						// For type 6 the loading dialog stays up, and BindTask's onPreExe reuses
						// it because loadingDialog is already set.
						new ScanDeviceActivity.BindTask(mContext).execute();
						break;
					case 8://双人床垫,先选择左右位置再绑定
						loadingDialog.dismiss();
						createAutoBedSelectDialog();
						break;
					}
				}
			}else{
				server.closeBle();
				loadingDialog.dismiss();
				DialogUtil.showTips(mContext, getString(R.string.bind_fail));
			}
		}
	}

	class BindTask extends BaseTask<Void, Void, Integer> {
		/**
		 * Monitor shared by the background thread and the socket callbacks; notified, online and
		 * timeout are the values they pass to each other.
		 */
		private Object lock=0;
		private boolean online=false;
		private boolean timeout=false;
		private boolean notified=false;
		
		@Override
		protected void onPreExe() {
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(mContext);
				loadingDialog.setCancelable(false);
				loadingDialog.setCanceledOnTouchOutside(false);
			}
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		public BindTask(Context context) {
			super(context);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Cleared so that a non-null value after bindDevice can stand for a successful bind.
			GlobalInfo.userInfo.bleDevice=null;
			Integer res=null;
			byte wifiStatus=server.QueryDeviceWifi(device);
			device.deviceId=	server.getDeviceMDID();
			LogUtil.log(TAG+" CheckBindTask wifiStatus:"+wifiStatus+",deviceId:"+device.deviceId);	
			if(TextUtils.isEmpty(device.deviceId)){//未获取到设备id
				res=(int) Bind_err;
			}else{
				// Any status other than 2 gives CheckWifi_noConn, which bindResult turns into the
				// Wi-Fi setup screen.
				if(wifiStatus==2){//查询设备wifi连接状态，已连接，确认设备在线后绑定
					device.wifiMacAddress=server.queryDeviceMac();
					server.ConnAndLogin(WebUrlConfig.getSocketAddress(), WebUrlConfig.getSocketPort(), "", new SleepCallBack() {
						@Override
						public void sleepCallBack(int code, Object obj) {
							LogUtil.log(TAG+" ConnAndLogin res:"+code+",obj:"+obj+",timeout:"+timeout);
							// Once the wait has ended, timeout is true and late callbacks do
							// nothing, so they cannot change online after the result is chosen.
							if(!timeout){
							    if (code == 0) {
							    	server.addDeviceOnLine(new SocketCallBack() {
										@Override
										public void callBack(FrameBean frameBean) {
											LogUtil.log(TAG+" addDeviceOnLine bean:"+frameBean+",timeout:"+timeout);
											if(!timeout){
												if(frameBean!=null){
													// Frame layout: bytes 0 to 13 hold the device id, 14
													// to 15 the session id, and byte 16 the line state,
													// so content[16] == 1 means online.
													int index=0;
													//设备id
													String deviceId=new String(frameBean.getMsgContent(), index, 14);
													index+=14;
													//wifi登录sessionId
													short sessionId=ByteUtils.byte2short(frameBean.getMsgContent(), index);
													index+=2;
													//设备连接状态
													byte lineState=frameBean.getMsgContent()[index];
													online=lineState==1?true:false;
												}
												synchronized(lock){
												   notified=true;
												   lock.notify();
												}
											}
										}
									});
									// This callback wakes the waiting thread only on failure; on
									// success the wake-up comes from the addDeviceOnLine frame.
									server.attendDeviceNetWork(device.deviceId, device.deviceType, new SleepCallBack() {
										@Override
										public void sleepCallBack(int code, Object obj) {
											LogUtil.log(TAG+" attendDeviceNetWork res:"+code+" ,obj:"+obj+",timeout:"+timeout);
										    if (code != 0&&!timeout) {
										    	synchronized(lock){
												   notified=true;
												   lock.notify();
												}
										    }
										}
									});		
								} else {
									// A failed login wakes the waiter at once while online is
									// still false, so the task returns Bind_err.
									synchronized(lock){
									   notified=true;
									   lock.notify();
									}
								}
							}
						}
					});//连接服务器登录
					synchronized(lock){
						try {
							// If a callback already notified before this thread took the lock, the
							// notified flag stops it from waiting the full 20 s for a notify that
							// has already passed.
							if(!notified){
								lock.wait(20000);
							}
							// Set whether the wait ended by notify or by the 20000 ms limit, so
							// any callback after this point is ignored.
							timeout=true;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(online){//设备在线
						server.bindDevice(device);//绑定设备
						// bindDevice gives no direct result; success is read from
						// GlobalInfo.userInfo.bleDevice, which was cleared at the start of the
						// task.
						if(GlobalInfo.userInfo.bleDevice!=null){//绑定成功
							res=(int) Bind_Success;
						}else{//失败
							res=(int) Bind_err;
						}
					}else{
						res=(int) Bind_err;
					}
				}else {
					res=(int) CheckWifi_noConn;
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			LogUtil.log(TAG+" CheckBindTask onPostExecute result:"+result);
			// Only code 5 shows the failure tip here; codes 3 and 4 go on to bindResult.
			if(result==Bind_err){
				loadingDialog.dismiss();
				DialogUtil.showTips(mContext, getString(R.string.bind_fail));
			}else{
				bindResult(result);
			}
		}
	}
	
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(true){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Codes 0 and 256 show the bind result dialog again, and the handler passes itself in
			// so the dialog can report back here.
			case 0:
			case 256:
				RealSleepAndDayReportFragment.need2RealTime=true;
				BindResultDialog bindDialog = new BindResultDialog(mContext,(short) 0, from,socketHandler, getIntent());
				bindDialog.show();
				break;
				
			// Sent when the bind result flow is done, and closes this screen.
			case ConfigWifiRestOnActivity.Activity_finish:
				exit();
				break;
			}
		}; 

		@Override
		public Activity getActivity() {
			return ScanDeviceActivity.this;
		}
		
	};
	
	private void bindResult(int result) {

		switch (deviceType) {
		case 4:
		case 6:
		case 8:
			if(Bind_Success==result){
				loadingDialog.dismiss();
				// Sets up the device server from the bound device's type and registers it with the
				// screen manager, so later screens use this connection.
				server.initDeviceServer(GlobalInfo.userInfo.bleDevice.deviceType);
				SleepApplication.getScreenManager().setDeviceServer(server);
				RealSleepAndDayReportFragment.need2RealTime=true;
				BindResultDialog bindDialog = new BindResultDialog(mContext, (short) 0, from, socketHandler, getIntent());
				bindDialog.show();
			}else {
				// Any result other than success, in practice CheckWifi_noConn, opens Wi-Fi setup
				// with the original extras and the selected device.
				loadingDialog.dismiss();
				//设备未连接wifi,跳转设置wifi页面
				Intent in=new Intent(this, SetWiFiPwdActivity.class);
				in.putExtras(getIntent().getExtras());
				in.putExtra("myDevice", device);
				startActivity4I(in);
			}
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the server's BLE link whenever the screen is paused, including when the Bluetooth
		// enable prompt or another activity comes to the front.
		if(server!=null)
			server.closeBle();
	}
}
