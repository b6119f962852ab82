/*
 * Shows live heart and breath waveforms from a device's raw data stream, along with the current
 * heart and breath rates. onCreate takes the shared DeviceServer, builds two RealTimeView graphs
 * and registers the callbacks and the handler. onResume asks the server to start raw-data
 * streaming, and onPause stops it and closes the screen. Raw int arrays arrive in rawCB, go
 * through ParseRawData together with controlFlag, and some of the records are plotted. The handler
 * turns RealTimeBean messages into rate text, status and controlFlag, which the next parse and
 * plot use.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.socket.LogUtil;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.rawdata.ParseRawData;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.DialogCreatUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.RealTimeView;
import com.pelrerex.steward.R;

public class RawDataActivity extends Activity implements View.OnClickListener {

	private final String TAG = getClass().getSimpleName();
	
	/**
	 * msg.what for user notices; arg1 picks a toast (0), a plain dialog (1) or a dialog shown with
	 * an extra true flag (2).
	 */
	private final byte ActionResult = 0;
	private final byte REALTIME = 1;
	public static final int RequestCode = 0x1010;

	/**
	 * Passed to every parse call; the handler sets it to 3 while status is 5, to 2 or 1 when heart
	 * or breath comes in below zero, and back to 0 once rates are displayed.
	 */
	private short controlFlag;// 修正数据

	private DeviceServer server;

	private boolean isLeaveBed;
	private RealTimeView heart_graph;
	private RealTimeView breath_graph;
	/**
	 * x is the horizontal position of the next plotted point and grows by space for each point
	 * drawn.
	 */
	private int x, space = 10;
	private TextView valueBreath;
	private TextView valueHeart;

	private LinearLayout content_heart;
	private LinearLayout content_breath;
	private LinearLayout content_turnOver;

	private TextView title;
	private ImageView btn_back;

	private short deviceType;
	/**
	 * A failed start request is retried until tryCount reaches this limit, after which an error
	 * dialog is posted instead.
	 */
	private static final int MAX_TRY_COUNT=3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// server may be null; each later use of it is guarded.
		server = SleepApplication.getScreenManager()
				.getDeviceServer();
		setContentView(R.layout.acitivty_realtime_graph);
		parse = new ParseRawData();
		LogUtil.log(TAG+ " onCreate server:"+server);
		init();
		if (server != null) {
			server.setRawConnStateCB(rawSleepConnSate);
			server.setRawDataCb(rawCB);
			server.setCollectStateCb(collCB);
			server.setRealTimesHandler(handler);
			// Device-online notices are registered only for these two server implementations.
			if (server instanceof LightAndRODeviceServer) {
				((LightAndRODeviceServer) server).addDeviceOnLine(onLineCB);
			}else if (server instanceof WifiBedServerImpi) {
				((WifiBedServerImpi) server).addDeviceOnLine(onLineCB);
			}
		}
		
		// Without a BLE device, deviceType stays 0 for every start and stop request.
		if(GlobalInfo.userInfo.bleDevice!=null){
			deviceType=GlobalInfo.userInfo.bleDevice.deviceType;
		}
	}

	private SocketCallBack onLineCB = new SocketCallBack() {

		@Override
		public void callBack(FrameBean bean) {
			// Content must hold at least 17 bytes: bytes 0 to 13 form the device id and byte 16 is
			// the state; any state other than 1 posts a dialog (arg1 1) naming the device.
			String deviceId = new String(bean.getMsgContent(), 0, 14);
			byte deviceState = bean.getMsgContent()[16];
			if (deviceState != 1) {
				String str = getString(R.string.deviceNoConn, deviceId);
				if (handler != null) {
					handler.obtainMessage(ActionResult, 1, 0, str).sendToTarget();
				}
			}
		}
	};

	// 初始化。。。
	private void init() {
		// On low-density screens half a dip can round to 0 px; clamping to 1 keeps x advancing so
		// points don't pile up in one column.
		space = DensityUtil.dip2px(this, 0.5f);
		if (space == 0) {
			space = 1;
		}
		valueBreath = (TextView) findViewById(R.id.tv_breath_value);
		valueHeart = (TextView) findViewById(R.id.tv_heart_value);
		btn_back = (ImageView) findViewById(R.id.iv_left);
		btn_back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.dynamicCurve);
		content_heart = (LinearLayout) findViewById(R.id.graph_heart);
		content_breath = (LinearLayout) findViewById(R.id.graph_breath);
		createGraph();
	}

	private void createGraph() {
		heart_graph = new RealTimeView(this);
		heart_graph.setBondValue(-1f, 1f);
		heart_graph.setGraphLineColor(this.getResources().getColor(R.color.white_50));
		content_heart.addView(heart_graph);

		breath_graph = new RealTimeView(this);
		breath_graph.setBondValue(-1f, 1f);
		breath_graph.setGraphLineColor(this.getResources().getColor(R.color.white_50));
		content_breath.addView(breath_graph);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.log(TAG+" onPause server:"+server);
		if (server != null) {
			// Each resume gets a fresh set of attempts; the raw callback is re-registered because
			// onPause clears it.
			tryCount=0;
			server.actionSeeRawData(true,deviceType, cb);
			parse.init();
			server.setRawDataCb(rawCB);
		}
		
		
	}

	private ParseRawData parse;

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.log(TAG+" onPause server:"+server);
		if (server != null) {
			// Streaming is stopped and the raw callback detached before the parser ends, so no
			// batch reaches a finished parser.
			server.actionSeeRawData(false,deviceType,cb);
			server.setRawDataCb(null);
			parse.end();
		}
		// Any pause closes the screen, so coming back creates a new instance.
		finish();
	}

	@Override
	protected void onDestroy() {
		LogUtil.log(TAG+" onDestroy server:"+server);
		if (server != null) {
			server.removeRealTimeHandler(handler);
			server.setRawConnStateCB(null);
		}
		super.onDestroy();
	}

	private SleepCallBack collCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			// A collect-state result of 0 closes the screen with RESULT_OK.
			if (result == 0) {
				setResult(RESULT_OK);
				finish();
			}
		}
	};
	private int tryCount=0;
	private SleepCallBack cb = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			LogUtil.log(TAG + " seeRawData res:" + result + ",obj:" + obj+",handler:"+(handler==null)+",dType:"+deviceType+",tryCount:"+tryCount);
			// Successes are ignored and don't reset the count. Example: failure one gives tryCount
			// 1 and a retry, failure two gives 2 and a retry, failure three gives 3, no retry and
			// an error dialog carrying obj.
			if (result != 0) {
				tryCount++;
				if(tryCount<MAX_TRY_COUNT){
					server.actionSeeRawData(true,deviceType,cb);
				}
				if (handler != null&&tryCount>=MAX_TRY_COUNT) {
					handler.obtainMessage(ActionResult, 2, 0, obj).sendToTarget();
				}
			 } 
		}
	};

	private SleepCallBack rawSleepConnSate = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			LogUtil.log(TAG + " rawSleepConnSate res:" + result + ",obj:" + obj+",server:"+server);
			// Any state other than success closes with RESULT_OK; success restarts streaming with
			// a reset retry count.
			if (result != DeviceServer.ConnState_Success) {
				setResult(RESULT_OK);
				finish();
			} else {
				if (server != null) {
					tryCount=0;
					server.actionSeeRawData(true, deviceType,cb);
				}
			}

		}
	};

	private SleepCallBack rawCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			// obj must be an int[]; a null or empty batch is ignored.
			int[] raw = (int[]) obj;
			if (raw == null || raw.length == 0) {
				return;
			}

			// Uses the controlFlag most recently set by the handler.
			float[] re = parse.parse(raw, controlFlag);

			// each record holds 4 values; only every second record is drawn
			for (int i = 0; i < re.length / 4; i++) {
				// Only odd-indexed records are drawn; for a 16-value result there are 4 records
				// and records 1 and 3 are plotted; leftover values past a multiple of 4 are
				// dropped.
				if (i % 2 != 0) {
					RawData rawData = new RawData();
					// With status 5, rawData keeps its zero fields, so both graphs draw a flat
					// line at 0 while x still advances.
					if (status != 5) {
						rawData.breathRaw = re[i * 4 + 0];
						rawData.heartRaw = re[i * 4 + 1];
						rawData.breathValue = (int) re[i * 4 + 2];
						rawData.heartValue = (int) re[i * 4 + 3];
					}
					heart_graph.add(new PointF(x, rawData.heartRaw));
					breath_graph.add(new PointF(x, rawData.breathRaw));
					x += space;
				}
			}

		}
	};

	private int status;

	/**
	 * Built without a Looper argument during construction, so it uses the main thread's looper and
	 * may touch views directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case ActionResult:
					// Notices are dropped once the activity is no longer alive, since a dialog
					// needs a live window.
					if (ActivityUtil.isActivityAlive(RawDataActivity.this)) {
						DialogCreatUtil util=new DialogCreatUtil();
						switch (msg.arg1) {
						case 0:
							Toast.makeText(RawDataActivity.this, msg.obj.toString(), 1000).show();
							break;
						case 1:
							util.showSingleBtnDialog("", msg.obj.toString(), RawDataActivity.this);
							break;
						case 2:
							util.showSingleBtnDialog("", msg.obj.toString(), RawDataActivity.this,true);
							break;
						default:
							break;
						}
					}
					break;
			// Carries a RealTimeBean; status 5 blanks both rates and sets controlFlag to 3.
			case 3:
					RealTimeBean bean = (RealTimeBean) msg.obj;
					if (bean != null) {
						status = bean.getStatus();
						if (bean.getStatus() == 5) {
							valueHeart.setText("--");
							valueBreath.setText("--");
							isLeaveBed = true;
							controlFlag = 3;// 离床
						} else {
							// Rates are clamped to 0 through 159. Example: heart -4 and breath 12
							// give heart 0 and controlFlag 2, but because breath is nonzero "0"
							// and "12" are shown and controlFlag returns to 0; only when both end
							// at 0 does a low flag survive to the next parse.
							final int minValue = 0;
							final int maxValue = 159;
							int heart = bean.getHeartRate();
							int breath = bean.getBreathRate();
							isLeaveBed = false;
							// A flag of 3 left over from status 5 is cleared once another status
							// arrives.
							if (controlFlag == 3) {
								controlFlag = 0;
							}
							if (heart < minValue) {
								heart = minValue;
								controlFlag = 2; // 心跳太低
							} else if (heart > maxValue) {
								heart = maxValue;
							}
							if (breath < minValue) {
								breath = minValue;
								controlFlag = 1; // 呼吸太低
							} else if (breath > maxValue) {
								breath = maxValue;
							}

							if (heart == 0 && breath == 0) {
								valueHeart.setText("--");
								valueBreath.setText("--");
							} else {
								valueHeart.setText(String.valueOf(heart));
								valueBreath.setText(String.valueOf(breath));
								controlFlag = 0;
							}
						}
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * One decoded record: a raw sample per channel for plotting and an integer value per channel.
	 */
	public static class RawData {
		public float breathRaw;
		public float heartRaw;
		public int breathValue;
		public int heartValue;

		@Override
		public String toString() {
			return "RawData [breathRaw=" + breathRaw + ", heartRaw=" + heartRaw + ", breathValue=" + breathValue
					+ ", heartValue=" + heartValue + "]";
		}


		
	}
}
