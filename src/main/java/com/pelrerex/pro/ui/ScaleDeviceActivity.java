/*
 * Finds a Wi‑Fi bed device over Bluetooth LE, checks whether it has reached the router, and binds
 * it to the account. The short extra "ron_devicetype" (4, 6 or 8) sets the title, the device-name
 * prefix kept from the scan, and whether a left/right choice is asked for. Tapping a listed device
 * stops the scan and runs CheckBindTask, which uses the shared WifiBedServerImpi to query Wi‑Fi
 * state and bind. The result code then goes to socketHandler as message 0, and checkBindResult
 * opens MainActivity or SetWiFiPwdActivity. The selected device, side, type and loading dialog are
 * fields shared by the listeners and both tasks.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.bluetooth.wifi.BleHelperWifiConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.fragment.RealSleepAndDayReportFragment;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.BluetoothUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.renledex.socket.LogUtil;
import com.pelrerex.pro.utils.SleepLog;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScaleDeviceActivity extends BaseActivity {
    private ListView listView;
    private Button btnScan;
    
    private BleDevice device;
    private LoadingDialog loadingDialog;
    /**
     * Becomes true only once a device passing the name filter has been added, so list taps before
     * any result are ignored.
     */
    private boolean scaned = false;
    private SharedPreferences loginPref;
    private Dialog selectRightLift;//智能床垫
    /**
     * Stays 0 unless the position dialog picks right. It is sent as "leftRight" and copied into
     * the device before it is passed on.
     */
    private byte isLeft;//1:右   0:左
    private String from;
    private SearchBleDeviceActivity.RestOnAdapter restonAdapter;//智能床垫使用
    
    private BleHelperWifiConfig bleHelper;
    private ImageView refresh;
    private TextView tips_select;
    
    private WifiBedServerImpi server;
    /**
     * Narrowed from the short extra, which defaults to 1 when absent. Type 1 matches no case in
     * initUI, the scan filter or checkBindResult.
     */
    private byte deviceState;
    /**
     * Result codes compared in CheckBindTask.onPostExecute and checkBindResult. The shown
     * doInBackground returns only Bind_Success, Bind_err or CheckWifi_noConn.
     */
    private final byte CheckBind_err = -1;
    private final byte CheckBind_hadBind = 1;
    private final byte CheckBind_noBind = 0;
    private final byte CheckWifi_hadConn = 2;
    private final byte CheckWifi_noConn = 3;
    private final byte Bind_Success = 4;
    private final byte Bind_err = 5;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_ble);
		deviceState = (byte)getIntent().getShortExtra("ron_devicetype", (short) 1);
		
		findView();
        initListener();
        initUI();
		
		// The server is built with the same type and given this activity for its Bluetooth setup.
		// Both tasks use it, and onPause closes it.
		server = new WifiBedServerImpi(deviceState);
		server.initBle(this);
    }

    @Override
    public void findView() {
    	ivLeft = (ImageView)findViewById(R.id.iv_left);
        tvTitle = (TextView)findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.list);
        btnScan = (Button) findViewById(R.id.btn_scan);
        tips_select = (TextView) findViewById(R.id.tips_select);
        refresh = (ImageView) findViewById(R.id.iv_refreshBle);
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
		switch (deviceState) {
		case 4:
			tvTitle.setText(getString(R.string.add_device_, StringUtil.getNameString(R.string.title_reston_wifi, StringUtil.Product_name_reston)));
			tips_select.setText(getString(R.string.tips_select_device_id_, StringUtil.getNameString(R.string.title_reston_wifi, StringUtil.Product_name_reston)));
			break;
		case 6:
			tvTitle.setText(getString(R.string.add_device_, StringUtil.getNameString(R.string.Label_wifiResontSingle, StringUtil.Product_name_bed)));
			tips_select.setText(getString(R.string.tips_select_device_id_, StringUtil.getNameString(R.string.Label_wifiResontSingle, StringUtil.Product_name_bed)));
			break;
		case 8:
			tvTitle.setText(getString(R.string.add_device_, StringUtil.getNameString(R.string.Label_wifiResontDouble, StringUtil.Product_name_bed)));
			tips_select.setText(getString(R.string.tips_select_device_id_, StringUtil.getNameString(R.string.Label_wifiResontDouble, StringUtil.Product_name_bed)));
			break;
		}
        from = getIntent().getStringExtra("from");
        loginPref = getSharedPreferences("login", Context.MODE_PRIVATE);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		bleHelper = BleHelperWifiConfig.getInstance(this);
		
        // The adapter starts with no data and is filled only by bleScanListener on the UI thread.
        restonAdapter = new SearchBleDeviceActivity.RestOnAdapter(null, this);
        listView.setAdapter(restonAdapter);
        
        refresh.setVisibility(View.VISIBLE);
		// With Bluetooth off, scanning waits for the enable request, and onActivityResult starts
		// it when the user agrees.
		if (BluetoothUtil.isBluetoothOpen(mContext)) {
			bleHelper.scanBleDevice(bleScanListener);
		} else {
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
                    // -1 means no radio button is checked, so the dialog stays open behind the tip
                    // and binding does not start.
                    if (checkId == -1) {
                        TipsDialog dialog = new TipsDialog(mContext);
                        dialog.setInfo(0, R.string.tips_select_monitor_position);
                        dialog.show();
                    } else {
                        if (checkId == R.id.rb_left) {
                            isLeft = 0;
                            device.isLeft = isLeft;
                        } else if (checkId == R.id.rb_right) {
                            isLeft = 1;
                            device.isLeft = isLeft;
                        }
                        selectRightLift.dismiss();
                        // For type 8 this is the only path to the bind check, so it runs only
                        // after a side has been chosen.
                        new CheckBindTask(mContext).execute();
                    }
                    break;
                case R.id.iv_refreshBle:
                	// A refresh during a running scan is ignored. Otherwise the list is cleared
                	// first, so the new scan fills it from empty.
                	if (!bleHelper.isScan()) {
                		if (BluetoothUtil.isBluetoothOpen(mContext)) {
                			restonAdapter.clearData();
                			restonAdapter.notifyDataSetChanged();
                			bleHelper.scanBleDevice(bleScanListener);
                		} else {
                			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                			startActivityForResult(enabler, BleHelper.REQCODE_OPEN_BT);
                		}
                	}
                	break;
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// If the app-wide device server is an OnlyRODeviceServerImpi, an accepted request
    	// reconnects and logs in, and a refusal marks it ConnState_OFF. For any other server,
    	// acceptance restarts the scan and a refusal does nothing.
    	if(requestCode==BleHelper.REQCODE_OPEN_BT) {
		        /*
		         * 为解决一些三星手机蓝牙打开时返回值不是RESULT_OK而是0的问题
		         */
		        DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		        if(server instanceof OnlyRODeviceServerImpi) {
		        	if (SleepUtil.isSamsungNote3() && resultCode == 0) {
		        		LoginHelper.connAndLogin(socketHandler);	
		        	} else if (resultCode == Activity.RESULT_OK) {
		        		LoginHelper.connAndLogin(socketHandler);
		        	} else {
		        		server.setConnState(DeviceServer.ConnState_OFF);
		        	}
		        } else {
		        	if (SleepUtil.isSamsungNote3() && resultCode == 0)
	            		bleHelper.scanBleDevice(bleScanListener);
	            	else if (resultCode == Activity.RESULT_OK)
	            		bleHelper.scanBleDevice(bleScanListener);
		        }
	      }
      }
    /**
     * Message 0 carries an Integer result code in obj and leads to checkBindResult. Message 256
     * leads to goBack.
     */
    private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(true) {
  	  
  	  @Override
  	  public Activity getActivity() {
  		  return ScaleDeviceActivity.this;
  	  }

  	  @Override
  	  public void handleMessage(Message msg) {
  		  super.handleMessage(msg);
  		  switch (msg.what) {
  			  case 0:
  				  // When obj is null, as with the empty messages BindTask sends, case 0 does
  				  // nothing here beyond the superclass handling.
  				  if (msg.obj != null)
  					  checkBindResult(Integer.parseInt(msg.obj.toString()));
  				  break;
  			  case 256:
  				  goBack();
  				  break;
  		  }
  	  }
    };
    /**
     * The OK button is wired to this activity's click handling, so the choice is read in
     * onSleepClick under btn_ok.
     */
    public void createAutoBedSelectDialog() {
        selectRightLift = new Dialog(this, R.style.myDialog);
        View v = LayoutInflater.from(this).inflate(R.layout.layout_selector_left, null);
        View ok = v.findViewById(R.id.btn_ok);
        ok.setOnClickListener(this);
        selectRightLift.setContentView(v);
        selectRightLift.show();
    }
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (scaned) {
                device = restonAdapter.getItem(position);
                device.deviceType = deviceState;
				// Scanning stops before binding so no more results are added while the chosen
				// device is checked.
				bleHelper.stopScan();
				
				// Only type 8 asks which side to monitor. Every other type goes straight to the
				// bind check with isLeft left at its current value.
				switch (deviceState) {
				case 8:
					createAutoBedSelectDialog();
					break;

				default:
					new CheckBindTask(mContext).execute();
					break;
				}
            }
        }
    };
    
	@Override
	protected void onDestroy() {
    	// bleHelper is set in initUI, so it is normally present by now.
    	if (bleHelper != null)
    		bleHelper.stopScan();
    	super.onDestroy();
    }
	private BleHelperWifiConfig.BleScanListener bleScanListener = new BleHelperWifiConfig.BleScanListener() {
		@Override
    	public void onBleScan(final BleDevice device) {
    			// Null or unnamed results are dropped on the scan callback's thread before
    			// anything is posted to the UI thread.
    			if (device!=null && !TextUtils.isEmpty(device.deviceName))
    			runOnUiThread(new Runnable() {
					public void run() {
						// Uses the same extra as deviceState. For example, with type 6 a device
						// named "M3…" is kept and "M4…" is dropped. Types other than 4, 6 and 8
						// keep every named device.
						byte state = (byte)getIntent().getShortExtra("ron_devicetype", (short) 1);
						switch (state) {
						
						case 6:
							if (!device.deviceName.startsWith("M3") ) return;
							break;
						case 8:
							if (!device.deviceName.startsWith("M4") ) return;
							break;
						case 4:
							if (!device.deviceName.startsWith("Z3") ) return;
							break;
						}
						// The adapter is only changed here on the UI thread, and each accepted
						// result is added as it arrives.
						scaned = true;
						restonAdapter.addBleDevice(device);
						restonAdapter.notifyDataSetChanged();
					}
				});
    	}
		@Override
		public void onBleScanFinish() {}
    };
	/**
	 * Only types 4, 6 and 8 navigate. Bind_Success (4) opens MainActivity and makes this server
	 * the app-wide device server. Any other code, such as CheckWifi_noConn (3) or Bind_err (5),
	 * opens SetWiFiPwdActivity so Wi‑Fi can be set.
	 */
	private void checkBindResult(int resultServer) {
		switch (deviceState) {
		case 4:
		case 6:
		case 8:
			Intent in;
			if (Bind_Success == resultServer) {
				in = new Intent(this,MainActivity.class);
				SleepApplication.getScreenManager().setDeviceServer(server);
			} else {
				in = new Intent(this,SetWiFiPwdActivity.class);
			}
			// Forwards every incoming extra, including "from" and "ron_devicetype", along with the
			// device carrying its side.
			in.putExtras(getIntent().getExtras());
			device.isLeft = isLeft;
			in.putExtra("ron_mydevice", device);
			startActivity4I(in);
			break;
		}
	}

	/**
	 * Sets the real-time flag and opens the screen matching "from". Any other value of "from" only
	 * closes this activity.
	 */
	private void goBack() {
		RealSleepAndDayReportFragment.need2RealTime = true;
		LogUtil.showMsg(TAG + " goBack from:" + from);
		if ("monitor".equals(from)) {
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tabIndex", MainActivity.TAB_SLEEP_REALTIME);
			startActivity4I(intent);
		} else if ("myDevice".equals(from)) {
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tabIndex", MainActivity.TAB_MYDEVICE);
			startActivity4I(intent);
		}  else if ("createAccount".equals(from)) {
			Intent intent = new Intent(mContext, SetAutoStartActivity.class);
			intent.putExtras(getIntent().getExtras());
			startActivity4I(intent);
		}
		
		exit();
	}
    
    class CheckBindTask extends BaseTask<Void, Void, Integer>{
    	private String errMsg = "";
    	public CheckBindTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			// The dialog is created here and reused by BindTask, so BindTask has to run after this
			// task has started.
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.check_bind);
			loadingDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Map<String, String> args = new HashMap<String,String>();
			args.put("deviceType", String.valueOf(deviceState));
			args.put("deviceId", device.deviceName);
			args.put("leftRight", String.valueOf(isLeft));
			//查询设备WIFI连接状态，已连上则绑定设备
			if(server.QueryDeviceWifi(device) == 2){//连上路由
				errMsg = server.bindDevice(device);
				return TextUtils.isEmpty(errMsg) ? (int) Bind_Success : (int) Bind_err;//绑定成功和绑定失败的错误
			} else {//没连上路由器
				return (int) CheckWifi_noConn;
			}

		}
		
		@Override
		protected void onPostExecute(Integer result) {
			SleepLog.e(ScaleDeviceActivity.class,"check_bind得到的结果:"+result);
			super.onPostExecute(result);
			// For example, result 3 matches neither branch. Types 4, 6 and 8 then dismiss the
			// dialog and post the code, which leads to SetWiFiPwdActivity. Other types run
			// BindTask.
			if(result == CheckBind_err){
				loadingDialog.dismiss();
				DialogUtil.showTips(mContext, R.string.internet_or_server_error);
			} else if(result == CheckBind_hadBind){
				loadingDialog.dismiss();
				TipsDialog tipsDialog = new TipsDialog(mContext);
				tipsDialog.setInfo(0, R.string.device_already_bind);
				tipsDialog.show();
			} else {
				switch (deviceState) {
				case 4:
				case 6:
				case 8:
					loadingDialog.dismiss();
					// The boxed Integer becomes msg.obj, which the handler parses back through
					// toString.
					socketHandler.obtainMessage(0,result).sendToTarget();
					break;

				default:
					new BindTask(mContext).execute();
					break;
				}
			}
		}
    }
    
    class BindTask extends BaseTask<Void, Void, Boolean>{
    	private String errMsg;
    	BindTask(Context context) {
    		super(context);
    	}
    	
    	@Override
    	protected void onPreExe() {
    		// This only changes the text of the dialog CheckBindTask has already shown.
    		loadingDialog.setMessage(R.string.waiting);
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		try {
				// An empty ID returns false with errMsg unset, which onPostExecute turns into the
				// generic bind_fail text.
				String deviceID = server.getDeviceMDID();
				SleepLog.e("getMDID",deviceID);
				if (TextUtils.isEmpty(deviceID)) {
					return false;
				}
				HashMap<String , String> args = new HashMap<String, String>();
				// Unlike CheckBindTask, the type sent here is derived from the device name, and
				// the ID sent is the MDID from the server.
				args.put("deviceType", String.valueOf(SleepUtil.getDeviceTypeByID(device.deviceName)));
				args.put("deviceId", deviceID);
				args.put("leftRight", String.valueOf(isLeft));
				args.put("deviceName", device.deviceName);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_BIND_DEVICE, args);
				LogUtil.showMsg(TAG + " bind res:" + res + ",args:" + args);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					// Status 0 means the bind succeeded. The device list is then fetched and
					// cached under "deviceInfo", and any failure there is swallowed so the task
					// still returns true.
					if (status == 0) {
						try {
							String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
							LogUtil.showMsg(TAG + " deviceRes:" + deviceRes);
							if (deviceRes != null) {
								json = new JSONObject(deviceRes);
								if (json.optInt("status") == 0) {
									JSONArray jsonArr = json.optJSONArray("data");
									String deviceInfo = "";
									// A missing "data" array is stored and parsed as an empty
									// string.
									if (jsonArr != null)
										deviceInfo = jsonArr.toString();
									loginPref.edit().putString("deviceInfo", deviceInfo).commit();
									JsonParser.parseDeviceInfo(deviceInfo);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					} else {
						// A non-zero status keeps the server's "msg" text for the failure dialog.
						errMsg = json.optString("msg");
						return false;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		// Reached when the bind response is null or a network or JSON exception was caught,
    		// leaving errMsg null.
    		return false;
    	}
    	@Override
    	protected void onPostExecute(Boolean result) {
    		super.onPostExecute(result);
    		if (result) {
    			// After the device server is reinitialised, a non-null nox delays dismissal and
    			// message 0 by 10 × 1000 ms = 10 seconds. Otherwise both happen at once.
    			LoginHelper.initDeviceServer();
				if (GlobalInfo.userInfo.nox != null) {
					socketHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							loadingDialog.dismiss();
							socketHandler.sendEmptyMessage(0);
						}
					}, 10 * 1000);
				} else {
					loadingDialog.dismiss();
    				socketHandler.sendEmptyMessage(0);
				}
    		} else {
    			loadingDialog.dismiss();
    			// Falls back to the bind_fail string when there is no server message.
    			if (TextUtils.isEmpty(errMsg))
    				errMsg = getString(R.string.bind_fail);
    			DialogUtil.showTips(mContext, errMsg);
    		}
    	}
    }

    
    /**
     * Runs on every pause, including when the Bluetooth enable request or the next screen covers
     * this one. It closes the server's Bluetooth and the server itself.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	if (server != null) {
			server.closeBle();
			server.closeServer();
		}
    }
    
}
