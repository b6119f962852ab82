/*
 * Shows the devices bound to the user's account and each one's status. On every resume, a
 * background task posts to the device-list URL and saves the returned "data" array as text in the
 * "login" preferences. It then parses that text, sets up the device server again and redraws the
 * screen. initUI chooses between the add-device guide, the nox row and the BLE row using
 * GlobalInfo.userInfo. initBleItemView lays out the BLE row for each device type and asks for the
 * battery level, which comes back through cb into handler.
 */
package com.pelrerex.pro.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.BleDeviceDetailActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.NoxDetailActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.WifiCloseActivity;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.steward.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * findView must run before initListener and initUI, because both use the views and mainActivity
 * that findView assigns.
 */
public class MyDeviceFragment extends Fragment implements View.OnClickListener {

	/**
	 * TAG is both the log prefix and the page name passed to MobclickAgent, so onPageStart and
	 * onPageEnd report the same page.
	 */
	private static final String TAG = MyDeviceFragment.class.getSimpleName();
	private View vGuide, vNox, vBle;
	private ImageView ivBleImg;
	private TextView tvBleName, tvBleModel, tvBleVer, tvBleId, tvNoxModel, tvNoxVer, tvNoxId, tvGuide, tvBlePower;
	private SharedPreferences loginPref;
	/**
	 * Assigned by a cast in findView, so the hosting activity must be a MainActivity or a
	 * ClassCastException is thrown.
	 */
	private MainActivity mainActivity;
	/**
	 * Fetched again on every initUI call. initBleItemView and the connection callback it registers
	 * both read this field.
	 */
	private DeviceServer server;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View localView = inflater.inflate(R.layout.fragment_device, null);
		findView(localView);
		initListener();
		// onCreateView runs before onResume, so loginPref already exists when GetDeviceTask writes
		// to it in the background.
		loginPref = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		return localView;
	}

	@Override
	public void onResume() {
		super.onResume();
		WifiCloseActivity.getWifiCloseTime();
        MobclickAgent.onPageStart(TAG);
		// A new task starts on every resume, so returning from a detail screen reloads the list
		// and redraws the screen twice, once before and once after the request.
		new GetDeviceTask().execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	class GetDeviceTask extends AsyncTask<Void, Void, Boolean> {
		LoadingDialog loadingDialog;
		
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled by the user, so the screen stays blocked until
			// onPostExecute dismisses it, whether or not the request succeeded.
			loadingDialog = new LoadingDialog(getActivity());
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
			// Fills the screen from the global state already cached, so something is shown while
			// the request runs.
			initUI();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			try {
				String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
				LogUtil.log(TAG + " deviceRes:" + deviceRes);
				if (deviceRes != null) {
					JSONObject json = new JSONObject(deviceRes);
					// optInt returns 0 when "status" is missing, so such a reply takes the success
					// path just like an explicit 0.
					int status = json.optInt("status");

					if (status == 0) {
						JSONArray jsonArr = json.optJSONArray("data");
						// If "data" is absent or is not an array, an empty string is both stored
						// and passed to the parser.
						String deviceInfo = "";
						if (jsonArr != null) {
							deviceInfo = jsonArr.toString();
						}
						// The order is: save the raw text, parse it into the global state, then
						// set up the device server, so the next initUI sees the new data. commit
						// writes synchronously, which is acceptable here because this runs off the
						// main thread.
						loginPref.edit().putString("deviceInfo", deviceInfo).commit();
						JsonParser.parseDeviceInfo(deviceInfo);
						LoginHelper.initDeviceServer();
						success = true;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return success;
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			// isAdded guards against the fragment having been detached while the request ran;
			// getString and getResources would throw in that state. The dialog is dismissed either
			// way.
			if (result && isAdded()) {
				initUI();
			}
			
		}
		
	}

	protected void findView(View localView) {
		mainActivity = (MainActivity) getActivity();
		vGuide = localView.findViewById(R.id.layout_guide);
		vNox = localView.findViewById(R.id.layout_nox);
		vBle = localView.findViewById(R.id.layout_ble);

		tvGuide = (TextView) localView.findViewById(R.id.tv_guide);
		ivBleImg = (ImageView) localView.findViewById(R.id.iv_ble);
		tvBleName = (TextView) localView.findViewById(R.id.tv_ble);
		tvBleModel = (TextView) localView.findViewById(R.id.tv_ble_model);
		tvBleId = (TextView) localView.findViewById(R.id.tv_ble_id);
		tvBleVer = (TextView) localView.findViewById(R.id.tv_ble_ver);
		tvBlePower = (TextView) localView.findViewById(R.id.tv_ble_battery);
		tvNoxModel = (TextView) localView.findViewById(R.id.tv_nox_model);
		tvNoxId = (TextView) localView.findViewById(R.id.tv_nox_id);
		tvNoxVer = (TextView) localView.findViewById(R.id.tv_nox_ver);
	}

	protected void initListener() {
		vNox.setOnClickListener(this);
		vBle.setOnClickListener(this);
	}

	/**
	 * With no server, or with neither device, the guide is shown. With a nox, the nox row is
	 * shown. With only a BLE device, the nox row is hidden. initBleItemView is called in every
	 * branch and hides its own row when there is no BLE device.
	 */
	protected void initUI() {
		server = SleepApplication.getScreenManager().getDeviceServer();
		if (server != null) {
			if (GlobalInfo.userInfo.nox != null) {
				setGuideVisible(false);
				setLulaItemVisible(true);
				initBleItemView();
			} else if (GlobalInfo.userInfo.bleDevice != null) {
				setGuideVisible(false);
				setLulaItemVisible(false);
				initBleItemView();
			} else {
				setGuideVisible(true);
				setLulaItemVisible(false);
				initBleItemView();
			}
		} else {
			setGuideVisible(true);
			setLulaItemVisible(false);
			initBleItemView();
		}
		// The right button is hidden only when both a BLE device and a nox are bound, so no more
		// devices can be added.
		if (GlobalInfo.userInfo.bleDevice != null && GlobalInfo.userInfo.nox != null) {
			mainActivity.setRightBtnVisible(false);
		} else {
			mainActivity.setRightBtnVisible(true);
		}

	}

	/**
	 * The guide string is expected to contain a "+"; the first one found is drawn at three times
	 * the text size.
	 */
	private void setGuideVisible(boolean bool) {
		if (bool) {
			// Sets the header to show the add-device right button while the guide is visible.
			mainActivity.initMainHead(false, MainActivity.RightBtn_addDevice);
			vGuide.setVisibility(View.VISIBLE);
			String guide = getString(R.string.add_device_guide);
			SpannableStringBuilder style = new SpannableStringBuilder(guide);
			int sIdx = guide.indexOf("+");
			style.setSpan(new RelativeSizeSpan(3.0f), sIdx, sIdx + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvGuide.setText(style);
		} else {
			vGuide.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads GlobalInfo.userInfo.nox and GlobalInfo.noxVerInfo; initUI passes true only when nox is
	 * non-null.
	 */
	private void setLulaItemVisible(boolean bool) {
		if (bool) {
			vNox.setVisibility(View.VISIBLE);
			tvNoxModel.setText(getString(R.string.label_model_, getString(R.string.model_nox)));
			tvNoxId.setText(getString(R.string.label_id_, GlobalInfo.userInfo.nox.deviceName));
			tvNoxVer.setTextColor(getResources().getColor(R.color.white_80));
			tvNoxVer.setText(getString(R.string.cur_firmware_ver, GlobalInfo.noxVerInfo.curVerName));
		} else {
			vNox.setVisibility(View.GONE);
			// Hiding the nox row also removes the bg_luna_nolink notice from the main activity.
			mainActivity.removeException(R.drawable.bg_luna_nolink);
		}

	}

	/**
	 * State 0 carries the battery level as a Byte in obj; any other state sends -1. The result is
	 * posted to handler, so the views are changed only on the handler's thread.
	 */
	private SleepCallBack cb = new SleepCallBack() {
		
		@Override
		public void sleepCallBack(int state, Object obj) {
			byte bp = -1;
			if(state==0) {
				bp = (Byte) obj;
			}
			handler.obtainMessage(state, bp, 0).sendToTarget();
		}
	};
	
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			if (!isAdded()) {
				return;
			}
			
			// Traced: power 10 or less shows the low icon and the Low label, 55 shows the normal
			// icon and "55%", and 100 shows the full icon and "100%". Any reading also clears the
			// connection notice in the main activity.
			if (msg.what == 256) {
				tvBlePower.setTextColor(getResources().getColor(R.color.white_80));
				tvBlePower.setText(R.string.get_power_fail);
			} else {
				int power = msg.arg1;
				Drawable drawable=null;
				if(power <= 10) {
					drawable = getResources().getDrawable(R.drawable.power_low);
					tvBlePower.setTextColor(getResources().getColor(R.color.power_low));
					tvBlePower.setText(R.string.Low);
				} else {
					if(power < 100) {
					    drawable = getResources().getDrawable(R.drawable.power_normal);
					} else {
					    drawable = getResources().getDrawable(R.drawable.full);
					}
					tvBlePower.setTextColor(getResources().getColor(R.color.power_normal));
					tvBlePower.setText(power + "%");			
				}
				tvBlePower.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				tvBlePower.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dp6));
				mainActivity.removeConnectException();
			}
		};
		
	};

	/**
	 * Both vertical rules are removed before each type adds one, so a rule left over from a
	 * previously shown device type cannot combine with the new one.
	 */
	private void initBleItemView() {
		boolean bleBool = GlobalInfo.userInfo.bleDevice != null;
		if (bleBool) {
			vBle.setVisibility(View.VISIBLE);
			Resources res = getResources();
			int img = -1;
			int smPadding = 0;
			String bleName = "";
			String model = "";
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivBleImg.getLayoutParams();
			params.removeRule(RelativeLayout.CENTER_VERTICAL);
			params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			switch (GlobalInfo.userInfo.bleDevice.deviceType) {
			// default falls through into case 1, so an unknown deviceType is drawn with the case 1
			// layout.
			default:
			case 1:
				vBle.setPadding(0, 0, 0, 0);
				img = R.drawable.pic_reston;
				smPadding = 0;
				bleName = StringUtil.getNameString(R.string.reston, StringUtil.Product_name_reston);
				model = getString(R.string.model_reston);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.leftMargin = res.getDimensionPixelSize(R.dimen.dp35);
				params.rightMargin = res.getDimensionPixelSize(R.dimen.dp37);
				params.bottomMargin = res.getDimensionPixelSize(R.dimen.dp25);
				tvBlePower.setText(null);
				tvBlePower.setVisibility(View.VISIBLE);
				break;
			case 3:
				// smPadding is assigned inline and reused, giving equal 20dp top and bottom
				// padding.
				vBle.setPadding(0, smPadding = res.getDimensionPixelSize(R.dimen.dp20), 0, smPadding);
				img = R.drawable.mydevice_pillow;
				bleName = StringUtil.getNameString(R.string.pillow, StringUtil.Product_name_pillow);
				model = getString(R.string.model_pillow);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.leftMargin = res.getDimensionPixelSize(R.dimen.dp24);
				params.rightMargin = res.getDimensionPixelSize(R.dimen.dp28);
				params.bottomMargin = 0;
				tvBlePower.setText(null);
				tvBlePower.setVisibility(View.VISIBLE);
				break;
			case 6:
				vBle.setPadding(0, smPadding = res.getDimensionPixelSize(R.dimen.dp20), 0, smPadding);
				img = R.drawable.wifi_single;
				bleName = StringUtil.getNameString(R.string.title_simpleWifiDevice, StringUtil.Product_name_bed);
				// The model is the first two characters of deviceName plus "00"; for example,
				// "AB1234" gives "AB00". deviceName needs at least two characters.
				model = GlobalInfo.userInfo.bleDevice.deviceName.substring(0, 2) + "00";
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.leftMargin = res.getDimensionPixelSize(R.dimen.dp10);
				params.rightMargin = res.getDimensionPixelSize(R.dimen.dp20);
				params.bottomMargin = 0;
				tvBlePower.setText(null);
				// For this type the battery label is visible only when material is 1351; otherwise
				// it stays INVISIBLE and still keeps its space.
				if (GlobalInfo.userInfo.bleDevice.material == 1351) {
					tvBlePower.setVisibility(View.VISIBLE);
				} else {
					tvBlePower.setVisibility(View.INVISIBLE);
				}
				break;
			case 8:
				vBle.setPadding(0, smPadding = res.getDimensionPixelSize(R.dimen.dp20), 0, smPadding);
				img = R.drawable.wifi_double;
				String detail = "";
				// isLeft 0 picks the text for the side close to the control box; any other value
				// picks the other side.
				if (GlobalInfo.userInfo.bleDevice.isLeft == 0) {
					detail = mainActivity.getString(R.string.bed_close_to_control_box);
				} else {
					detail = mainActivity.getString(R.string.bed_not_close_to_control_box);
				}
				bleName = mainActivity.getString(R.string.product_name31) + "(" + detail + ")";
				model = GlobalInfo.userInfo.bleDevice.deviceName.substring(0, 2) + "00";

				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.leftMargin = res.getDimensionPixelSize(R.dimen.dp10);
				params.rightMargin = res.getDimensionPixelSize(R.dimen.dp20);
				params.bottomMargin = 0;
				tvBlePower.setText(null);
				// Same rule as type 6, but the material value here is 1361.
				if (GlobalInfo.userInfo.bleDevice.material == 1361) {
					tvBlePower.setVisibility(View.VISIBLE);
				} else {
					tvBlePower.setVisibility(View.INVISIBLE);
				}
				break;
			case 4:
				vBle.setPadding(0, 0, 0, 0);
				img = R.drawable.reston_wifi;
				bleName = StringUtil.getNameString(R.string.title_reston_wifi, StringUtil.Product_name_reston);
				model = getString(R.string.Model_RestOn_wifi);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.leftMargin = res.getDimensionPixelSize(R.dimen.dp24);
				params.rightMargin = res.getDimensionPixelSize(R.dimen.dp28);
				params.bottomMargin = 0;
				tvBlePower.setText(null);
				tvBlePower.setVisibility(View.INVISIBLE);
				break;
			}
			ivBleImg.setImageResource(img);
			ivBleImg.setLayoutParams(params);
			tvBleName.setText(bleName);
			tvBleModel.setText(getString(R.string.label_model_, model));
			tvBleId.setText(getString(R.string.label_id_, GlobalInfo.userInfo.bleDevice.deviceName));
			// Only this server type shows "update available" or "not connected" in the version
			// line, and it needs a live connection to check for updates. Other server types always
			// show the stored versionName.
			if (server instanceof OnlyRODeviceServerImpi) {// 只读模式

				if (server.getConnState() == DeviceServer.ConnState_Success) {
					if (server.deviceHasUpdate(server.getDeviceState())) {
						tvBleVer.setTextColor(res.getColor(R.color.userinfo_field));
						tvBleVer.setText(R.string.firmware_can_update);
					} else {
						tvBleVer.setTextColor(res.getColor(R.color.white_80));
						tvBleVer.setText(getString(R.string.cur_firmware_ver, GlobalInfo.userInfo.bleDevice.versionName));
					}
				} else {
					tvBleVer.setTextColor(res.getColor(R.color.white_80));
					tvBleVer.setText(R.string.deviceNoConn);
				}

			} else {
				tvBleVer.setTextColor(res.getColor(R.color.white_80));
				tvBleVer.setText(getString(R.string.cur_firmware_ver, GlobalInfo.userInfo.bleDevice.versionName));
			}
			// When connected, the battery is requested right away. Otherwise the label shows "not
			// connected" and a callback is registered that makes the same request once the
			// connection succeeds. Both results reach the views through cb.
			if(server.getConnState() == DeviceServer.ConnState_Success) {
	        	server.getDeviceBattery(cb, (short)1);
			} else {
				tvBlePower.setTextColor(getResources().getColor(R.color.white_80));
				tvBlePower.setText(R.string.deviceNoConn);
				server.setConnStateCB(new SleepCallBack() {
					@Override
					public void sleepCallBack(int state, Object obj) {
						if(state==DeviceServer.ConnState_Success) {
				        	server.getDeviceBattery(cb, (short)1);
						}
					}
				});
			}
			
		} else {
			vBle.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each row opens its detail screen. overridePendingTransition must follow startActivity
		// for the slide animation to apply to that transition.
		if (v == vNox) {
			Intent intent = new Intent(getActivity(), NoxDetailActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		} else if (v == vBle) {
			Intent intent = new Intent(getActivity(), BleDeviceDetailActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	}

	@Override
	public void onDestroy() {
		// Only calls super; the fragment releases nothing here.
		super.onDestroy();
	}
}
