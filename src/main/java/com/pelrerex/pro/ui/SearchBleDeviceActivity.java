package com.pelrerex.pro.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.fragment.RealSleepAndDayReportFragment;
import com.pelrerex.pro.ui.help.BindResultDialog;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.BluetoothUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.pelrerex.steward.R;

/**
 * Bluetooth search for a RestOn or a Pillow ("deviceType" 1 or 3) and its binding: connect over
 * BleHelper, read the device id, bind it on the server (URL_BIND_DEVICE), refresh the device list
 * and show the bind result.
 */
public class SearchBleDeviceActivity extends BaseActivity {
	private static final int REQCODE_OPEN_BT = 2457;

	private short deviceType;
	private ListView listView;
	private Button btnScan;
	private ImageView refresh;
	private TextView tipsSelect;
	private RestOnAdapter adapter;
	private BleHelper bleHelper;
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_ble);
		deviceType = getIntent().getShortExtra("deviceType", (short) 1);
		from = getIntent().getStringExtra(EXTRA_FROM);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.list);
		btnScan = (Button) findViewById(R.id.btn_scan);
		tipsSelect = (TextView) findViewById(R.id.tips_select);
		refresh = (ImageView) findViewById(R.id.iv_refreshBle);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnScan.setOnClickListener(this);
		refresh.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				bleHelper.stopScan();
				BleDevice device = adapter.getItem(position);
				device.deviceType = deviceType;
				new BindTask(mContext, device).execute();
			}
		});
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		String name = getString(deviceType == 3 ? R.string.pillow : R.string.reston);
		tvTitle.setText(getString(R.string.add_device_, name));
		tipsSelect.setText(getString(R.string.tips_select_device_id_, name));
		refresh.setVisibility(View.VISIBLE);
		bleHelper = BleHelper.getInstance(this);
		adapter = new RestOnAdapter(null, this);
		listView.setAdapter(adapter);
		scan();
	}

	private void scan() {
		if (BluetoothUtil.isBluetoothOpen(mContext)) {
			if (!bleHelper.isScanning()) {
				adapter.clearData();
				adapter.notifyDataSetChanged();
				bleHelper.scanBleDevice(scanListener);
			}
		} else {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQCODE_OPEN_BT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQCODE_OPEN_BT && resultCode == Activity.RESULT_OK) {
			scan();
		}
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnScan || v == refresh) {
			scan();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		bleHelper.stopScan();
	}

	private BleHelper.BleScanListener scanListener = new BleHelper.BleScanListener() {
		@Override
		public void onScanStart() {
		}

		@Override
		public void onBleScan(final short type, final BleDevice device) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only devices of the wanted kind are listed; a RestOn Z2 (9) counts as a RestOn.
					boolean match = type == deviceType || (deviceType == 1 && type == 9);
					if (match && device != null && !TextUtils.isEmpty(device.deviceName)) {
						adapter.addBleDevice(device);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onBleScanFinish() {
		}
	};

	/** Closes this screen when the bind result dialog asks to (message 36). */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == ConfigWifiRestOnActivity.Activity_finish) {
				exit();
			}
		}
	};

	class BindTask extends BaseTask<Void, Void, Boolean> {
		private BleDevice device;
		private String errMsg;
		private final Object lock = new Object();

		BindTask(Context context, BleDevice device) {
			super(context);
			this.device = device;
		}

		@Override
		protected void onPreExe() {
			showLoading(R.string.waiting);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Connect first and wait up to the helper's timeout for the link.
			bleHelper.connectDevice(device.btMacAddress, new BleHelper.BleStateChangedListener() {
				@Override
				public void onStateChanged(int state) {
					if (state != BleHelper.STATE_CONNECTING) {
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				}
			});
			synchronized (lock) {
				try {
					if (bleHelper.getBleState() != BleHelper.STATE_CONNECTED) {
						lock.wait(BleHelper.CONNECT_TIMEOUT);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (bleHelper.getBleState() != BleHelper.STATE_CONNECTED) {
				errMsg = getString(R.string.connect_fail);
				return false;
			}
			String deviceId = bleHelper.getDeviceMDIDSync();
			LogUtil.log(TAG + " bind device:" + device.deviceName + ",id:" + deviceId);
			if (TextUtils.isEmpty(deviceId)) {
				return false;
			}
			device.deviceId = deviceId;
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("deviceType", String.valueOf(device.deviceType));
			args.put("deviceId", deviceId);
			args.put("deviceName", device.deviceName);
			args.put("macAddr", device.btMacAddress);
			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_BIND_DEVICE, args);
				LogUtil.log(TAG + " bind res:" + res);
				if (res == null) {
					return false;
				}
				JSONObject json = new JSONObject(res);
				if (json.optInt("status", -1) != 0) {
					errMsg = json.optString("msg");
					return false;
				}
				String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
				if (deviceRes != null) {
					json = new JSONObject(deviceRes);
					if (json.optInt("status", -1) == 0) {
						JSONArray arr = json.optJSONArray("data");
						String deviceInfo = arr == null ? "" : arr.toString();
						SharedPreferences pref = getSharedPreferences("login", Context.MODE_PRIVATE);
						pref.edit().putString("deviceInfo", deviceInfo).commit();
						JsonParser.parseDeviceInfo(deviceInfo);
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			hideLoading();
			if (result) {
				LoginHelper.initDeviceServer();
				RealSleepAndDayReportFragment.need2RealTime = true;
				new BindResultDialog(mContext, (short) 0, from, resultHandler, getIntent()).show();
			} else {
				DialogUtil.showTips(mContext, TextUtils.isEmpty(errMsg) ? getString(R.string.bind_fail) : errMsg);
			}
		}
	}

	/**
	 * The devices found by a Bluetooth search, one row each with the device's name; a device
	 * found again (same name) is listed once.
	 */
	public static class RestOnAdapter extends BaseAdapter {
		private List<BleDevice> list;
		private Context context;

		public RestOnAdapter(List<BleDevice> list, Context context) {
			this.list = list == null ? new ArrayList<BleDevice>() : list;
			this.context = context;
		}

		public void addBleDevice(BleDevice device) {
			for (BleDevice d : list) {
				if (d.deviceName != null && d.deviceName.equals(device.deviceName)) {
					return;
				}
			}
			list.add(device);
		}

		public void clearData() {
			list.clear();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public BleDevice getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_bledevice_item, null);
			}
			((TextView) convertView.findViewById(R.id.tv_device_name)).setText(getItem(position).deviceName);
			return convertView;
		}
	}
}
