package com.pelrerex.pro.ui.help;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.steward.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chooses which DeviceServer the application holds, based on the current user's devices. It also
 * drives connect-and-login and restores a saved login when offline.
 */
public class LoginHelper{
	static final String TAG=LoginHelper.class.getSimpleName();
	private static final int MSG_START_CONNECT=0x200;
	public static final int ERR_BLUETOOTH_NOT_OPEN=0x300;
	
	/**
	 * Keeps the current server only if it already has the wanted type; otherwise the old one is
	 * closed first and then replaced. With nox only, it uses OnlyNoxServer. With nox plus
	 * bleDevice, LightAndRODeviceServer. With a bleDevice of type 1, 3 or 9,
	 * OnlyRODeviceServerImpi; of type 4, 6 or 8, WifiBedServerImpi. With neither device, the
	 * AppDeviceServerImpi instance.
	 */
	public static void initDeviceServer(){
		SleepApplication app=SleepApplication.getScreenManager();
		DeviceServer deviceServer=app.getDeviceServer();
		if(GlobalInfo.userInfo.nox!=null){
			if(GlobalInfo.userInfo.bleDevice==null){
				if(deviceServer==null||!(deviceServer instanceof OnlyNoxServer)){
					if(deviceServer!=null){
						deviceServer.closeServer();
					}
					deviceServer=new OnlyNoxServer();
				}
			}else{
				if(deviceServer==null||deviceServer instanceof OnlyNoxServer||!(deviceServer instanceof LightAndRODeviceServer)){
					if(deviceServer!=null){
						deviceServer.closeServer();
					}
					deviceServer=new LightAndRODeviceServer();
				}
			}
		}else if(GlobalInfo.userInfo.bleDevice!=null){
			// Any other bleDevice type leaves the current server as it is, which may be null.
			switch (GlobalInfo.userInfo.bleDevice.deviceType) {
				case 1:
				case 3:
				case 9: {
						if(deviceServer==null||!(deviceServer instanceof OnlyRODeviceServerImpi)){
							if(deviceServer!=null){
								deviceServer.closeServer();
							}
							deviceServer=new OnlyRODeviceServerImpi(app);
						}
					}
				break;
				case 4:
		        case 6:
		        case 8:{
		        	 if(deviceServer==null||!(deviceServer instanceof WifiBedServerImpi)){
		        		if(deviceServer!=null){
		 					deviceServer.closeServer();
		 				}
		        		// deviceType is narrowed to a byte for the server.
		        		deviceServer=new WifiBedServerImpi((byte)GlobalInfo.userInfo.bleDevice.deviceType);
		        	 }
		        }	
				break;
			}
		}else{
			if(deviceServer==null||!(deviceServer instanceof AppDeviceServerImpi)){
				if(deviceServer!=null){
					deviceServer.closeServer();
				}
				deviceServer=AppDeviceServerImpi.getInstance(app);
			}
		}
		LogUtil.log(TAG+" initDeviceServer server:"+deviceServer);
		// Stored on every call, even when the server did not change.
		app.setDeviceServer(deviceServer);
	}
	
	/**
	 * Does nothing when the application has no server. Otherwise the handler gets
	 * MSG_START_CONNECT first, then 0, 256 or ERR_BLUETOOTH_NOT_OPEN. Any other res sends nothing,
	 * so a shown dialog stays up.
	 */
	public static void connAndLogin(SocketHandler resulter){
		DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
		if(server!=null){
			resulter.sendEmptyMessage(MSG_START_CONNECT);
			// Empty id and type 0 unless a nox is bound; a nox gives type 2.
			String deviceId="";
			short deviceType=0;
			if(GlobalInfo.userInfo.nox!=null){
				deviceId=GlobalInfo.userInfo.nox.deviceId;
				deviceType=2;
			}
			final String _deviceId=deviceId;
			final short _deviceType=deviceType;
			LogUtil.log(TAG+" connAndLogin deviceId:"+deviceId+",deviceType:"+deviceType+",server:"+server);
			server.ConnAndLogin(WebUrlConfig.getSocketAddress(), WebUrlConfig.getSocketPort(), deviceId, new SleepCallBack() {
				@Override
				public void sleepCallBack(final int res, final Object obj) {
					LogUtil.log(TAG+" connAndLogin res:"+res+",obj:"+obj);
					switch (res) {
					case 0: {
						// Success is reported as 0 only after the version query answers, whatever
						// its result.
						server.getDeviceVersion(_deviceId,_deviceType,new SleepCallBack() {
							@Override
							public void sleepCallBack(int res, Object obj) {
								LogUtil.log(TAG+" connAndLogin getDeviceVersion res:"+res+",obj:"+obj);
								resulter.sendEmptyMessage(0);
							}
						});
					}
					break;
					// Every failure turns auto stop off. A Bluetooth-off code gets its own what so
					// the handler can ask to enable Bluetooth; other failures pass obj along with
					// 256.
					case 256: {
						SleepFragment.setAutoStopSleep(false);
						if(obj != null && obj instanceof Integer){
							int errCode = (Integer) obj;
							if(errCode == ERR_BLUETOOTH_NOT_OPEN){
								resulter.sendEmptyMessage(errCode);
								return;
							}
						}
						resulter.obtainMessage(256,0,0,obj).sendToTarget();
					}
					break;
					}
				}
			});
		}
	}
	
	/**
	 * Rebuilds GlobalInfo from the "login" preferences. Sections that were never saved are
	 * skipped. User info comes first and device info before initDeviceServer, because later steps
	 * read GlobalInfo.userInfo.nox and bleDevice. A JSONException stops every step after it.
	 */
	public static void loginOffLine(){
		SharedPreferences sp = SleepApplication.getScreenManager().getSharedPreferences("login", 0);
		String userInfoJson = sp.getString("userInfo", "");
		String deviceInfoJson = sp.getString("deviceInfo", "");
		String friendsJson = sp.getString("friends", "");
		String membersJson = sp.getString("members", "");
		String platfroms=sp.getString("platforms", "");
		try {
			if(!TextUtils.isEmpty(userInfoJson)) {
				JSONObject json = new JSONObject(userInfoJson);
				UserInfo userInfo = JsonParser.parseUserInfo(json);
				userInfo.setPassword(sp.getString("password", ""));
				GlobalInfo.setCurrentUserInfo(userInfo);
			}
			
			if(!TextUtils.isEmpty(friendsJson)) {
				JSONArray jsonArr = new JSONArray(friendsJson);
				JsonParser.parseFriends(jsonArr);
			}
			if(!TextUtils.isEmpty(membersJson)) {
				JSONArray jsonArr = new JSONArray(membersJson);
				JsonParser.parseMembers(jsonArr);
			}
			if(!TextUtils.isEmpty(platfroms)) {
				JSONArray jsonArr = new JSONArray(platfroms);
				JsonParser.parsePlatforms(jsonArr);
			}
			JsonParser.parseDeviceInfo(deviceInfoJson);
			
			initDeviceServer();
			
			if(GlobalInfo.userInfo.nox!=null){
				// Defaults to 1 when no unit was saved.
				GlobalInfo.userInfo.nox.tempUnit=(byte)sp.getInt("tempUnit", 1);
			}
			
			SleepHelperConfig sleepHelperConfig=SleepHelperService.getLocalConfig();
			LogUtil.log(TAG+" loginOffLine sleepHelperConfig:"+sleepHelperConfig);
			if(sleepHelperConfig!=null){
				GlobalInfo.sleepConfig.copy(sleepHelperConfig);
			}
			// Only the locally stored clock remains in the list. The alarm is set when the clock
			// is valid now and no nox is bound; otherwise it is cancelled. With no stored clock,
			// neither happens.
			GlobalInfo.clocks.clear();
			SmartClock smartClock=ClockHelper.getLocalClock();
			LogUtil.log(TAG+" loginOffLine clock:"+smartClock);
			if(smartClock!=null){
				GlobalInfo.clocks.add(smartClock);
				if(ClockHelper.isValidClock(smartClock,System.currentTimeMillis())&&GlobalInfo.userInfo.nox==null){
					ClockHelper.setAlarmClock(SleepApplication.getScreenManager(), smartClock);
				}else{
					ClockHelper.cancelAlarm(SleepApplication.getScreenManager());
				}
			}
			
			//智能提醒
			BaseClock baseClock=SleepRemindHelper.getLocalConfig();
			LogUtil.log(TAG+" loginOffLine sleepRemind:"+baseClock);
			if(baseClock!=null){
				GlobalInfo.sleepConfig.sleepRemind=baseClock;
			}
			
			if(GlobalInfo.userInfo.bleDevice!=null){
				BaseClock autoStart=AutoStartHelper.getLocalConfig();
				if(autoStart!=null){
					GlobalInfo.userInfo.bleDevice.autoStart=autoStart; 
				}
			}
			
			SleepUtil.loadLocalSleepMusic();
			SleepUtil.loadLocalClockMusic();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a non-cancelable connecting dialog when showDialog is true, and closes it when the
	 * result arrives.
	 */
	public abstract static class SocketHandler extends Handler{
		private LoadingDialog connectDialog;
		private boolean showDialog;
		public SocketHandler(boolean showDialog) {
			this.showDialog=showDialog;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_START_CONNECT: {
				if (showDialog) {
					connectDialog = new LoadingDialog(getActivity());
					connectDialog.setCancelable(false);
					connectDialog.setCanceledOnTouchOutside(false);
					connectDialog.setMessage(R.string.connecting);
					connectDialog.show();
				}
			}
			break;
			case 0:
			case 256:{
				// -1 means no dialog was made, 0 means made but not showing, and 1 means showing;
				// the value is only used for the log and the dismiss.
				int dialogStatus=0;
				if(connectDialog==null){
					dialogStatus=-1;
				}else if(connectDialog.isShowing()){
					dialogStatus=1;
				}
				LogUtil.log(TAG+" handleMessage what:"+msg.what+",dialogStatus:"+dialogStatus);
				if(dialogStatus==1){
					connectDialog.dismiss();
				}
			}
			break;
			case ERR_BLUETOOTH_NOT_OPEN:
				if(connectDialog != null && connectDialog.isShowing()){
					connectDialog.dismiss();
				}
				// With no activity, the Bluetooth request is skipped.
				if(getActivity() != null){
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The result returns to this activity's onActivityResult under request code
					// 2457.
					getActivity().startActivityForResult(enableBtIntent, BleHelper.REQCODE_OPEN_BT);
					SleepFragment.isJustShowBluetooh = true;
				}
				break;
			}
		}
		public abstract Activity getActivity();
	}
	public interface INotNeedConnect{
		void notNeedConnect();
	}
}
