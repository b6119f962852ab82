/*
 * Collects the constants used by the socket layer: device type numbers, result codes, and the
 * message, notice and command codes of the older and newer protocol, plus a string constant.
 * Command codes are grouped by high byte: 0x02xx for system and update info, 0x03xx for alarm and
 * configuration settings, 0x04xx for state queries, and small values for notices and test
 * commands. Several names share one value, so a code read from the wire cannot always be mapped
 * back to a single name.
 */
package com.renledex.socket;

public class ConnConfig {

	/**
	 * The two TARGET codes are bytes with values 1 and 2, which numerically equal
	 * DEVICE_TYPE_RESTON_Z1 and DEVICE_TYPE_NOX_PRO below.
	 */
	public static final byte TARGET_SleepHelp = 1;
	public static final byte TARGET_Alart = 2;
	/**
	 * The byte device types run from 5 to 10, above the short device types 0 to 4 declared further
	 * down, so their values never overlap.
	 */
	public static final byte DEVICE_TYPE_BLEREST_SINGLE = 5; // Ble睿仕单屏
	public static final byte DEVICE_TYPE_BLEREST_DOUBLE = 7; // Ble睿仕双屏
	public static final byte DEVICE_TYPE_WIFIREST_SINGLE = 6; // wifi睿仕单屏
	public static final byte DEVICE_TYPE_WIFIREST_DOUBLE = 8; // wifi睿仕双屏
	public static final byte DEVICE_TYPE_RESTON_Z2 = 9; // z2 ,其实和单屏是一样的
	public static final byte DEVICE_TYPE_MILKY = 10; // 牛奶盒
	/**
	 * nox新协议M3电量 from 0~100
	 */
	public static final int M3_MATERIAL_TYPE_BATTERY = 0x547;
	/**
	 * nox新协议M4电量 from 0~100
	 */
	public static final int M4_MATERIAL_TYPE_BATTERY = 0x551;


	/**
	 * These device types are shorts, unlike the byte ones above; comparing a byte with a short
	 * compares their numeric values.
	 */
	public static final short DEVICE_TYPE_PHONE = 0; // 手机端
	public static final short DEVICE_TYPE_RESTON_Z1 = 1; // 睿仕Z1
    public static final short DEVICE_TYPE_NOX_PRO = 2; // nox pro
    public static final short DEVICE_TYPE_PILLOW = 3; // 枕头
    public static final short DEVICE_TYPE_RESTON_WIFI = 4; // wifi睿仕
	public static final short ConnTimeOut = 6000;
	public static final short DEVICE_RESTON = 10000; // 设备id，等于0x2710
	/**
	 * Same value as HEARTPACKAGE and PhoneOnLine.
	 */
	public static final short SUCCESS = 0x0000; //成功
	/**
	 * Same value as NOTICEMSGSTATE.
	 */
	public static final short FAIL = 0x0100; 


	/**
	 * 历史协议相关
	 */
	public static final short HEARTPACKAGE = 0x0000;
	public static final short NOTICEMSGSTATE = 0x0100;
	public static final short LOGINMSGSTATE = 0x0200;
	/**
	 * 通知编码相关
	 */
	public static final short PhoneOnLine = 0x0000;
	public static final short PhoneDownLine = 0x0001;
	public static final short OpenNoxLight = 0x0002;
	public static final short offNoxLight = 0x0003;

	public static final short LowPowerNotifice = 0x000B;
	public static final short ClearLowPowerNotifice = 0x000C;
	/**
	 * 换环境下载
	 */
	public static final short NoticeEromentDownlaod = 0x0043;
	//灯光颜色设置
	public static final short LightColorSetNotifice = 0x003a; 
	/**
	 * 历史协议通知相关 -----End
	 */

	/**
	 * 新协议，指令相关
	 */
	public static final short RemoveAlartConfig = 0x0320; // 清空闹钟(音频)设置相关
	public static final short saveAlarmConfig = 0x0300; // 保存闹钟(音频)设置相关
	public static final short GetAlarmConfigs = 0x0301; // 获取闹钟(音频)设置相关
	
	/**
	 * Same value as SaveSleepHelperConfig.
	 */
	public static final short NewProtocolSetAutoCollet = 0x302;
	/**
	 * 0x003 is simply 3, the same value as offNoxLight, and not related to StopCollectRealTime
	 * (0x000A).
	 */
	public static final short NewProtocolStopCollectRealTime = 0x003;//停止实时测量--新协议
	/**
	 * Same value as AlartBeginRing.
	 */
	public static final short NewProtocolLowPowerNotifice = 0x0004;
	public static final short AlartBeginRing =  0x0004;
	public static final short AlartEndRing =  0x0005;
	public static final short BeginSeeRealTime = 0x0007;
	public static final short StopSeeRealTime = 0x0008;
	public static final short BeginCollectRealTime = 0x0009;
	public static final short StopCollectRealTime = 0x000A;

	/**
	 * Same value as QueryStateOnLine.
	 */
	public static final short NewProtocolQuaryRestonPower = 0x0401;//查询睿仕电量
	public static final short QueryStateOnLine = 0x0401;//手机上线下线查询
	public static final short GetCollectState = 0x0402; //是否有自动测试  
	public static final short QuaryRestonPower = 0x0403;//查询睿仕电量
	public static final short QuaryDeviceWorkModel = 0x0407;// 查询设置状态
	public static final short AlartStateQuery = 0x0409;// 查询闹钟状态
	/**
	 * Sits next to NoticeEromentDownlaod (0x43) and the two music notices (0x44, 0x45).
	 */
	public static final short DeviceNetWorkNotice = 0x42;
	/**
	 * 服务器端是否有睡眠数据
	 */
	public static final short ServerHadSleepData=0x22;
	/**
	 * Update notices take 0x20 and 0x21, and ServerHadSleepData takes 0x22.
	 */
	public static final short DeviceUpdateInfoNotice=0x21;
	public static final short DeviceUpdateNotice=0x20;
	/**
	 * Lies in the 0x02xx range together with NoxSysQuery (0x0202).
	 */
	public static final short DeviceUpdateInfo=0x0204;

	/**
	 * nox音频相关通知
	 */
	public static final short NoxMusicLoadInform=0x44;//下载资源完成通知
	public static final short NoxMusicLoadStatusGet=0x45;//下载资源完成后查询资源状态
	
	
	//------------------------NOX测试指令----------------------
	public static final short PlayMusic = 0x0032;
	public static final short StopPlayMusic = 0x0033;
	public static final short VoiceRegulation = 0x0031;
	public static final short LightRegulation = 0x0030;
	public static final short notifyAlarmClock = 0x0035;//音频开始提醒
	public static final short notifyAlarmClockOver = 0x0036;//音频停止提醒
	public static final short adjustLightOver = 0x0034;//调整灯光完成，应答
	/**
	 * 手机Sleep Help状态上报
	 */
	public static final short 	ActionSleepHelper=0x0037;
	/**
	 * 手机Sleep Help状态通知
	 */
	public static final short SleepHelperState=0x0405;
	public static final short NoxSysQuery=0x0202;
	public static final short SaveSleepHelperConfig=0x0302;
	/**
	 * 查询自动测试配置
	 */
	public static final short GetAutoCollet=0x0323;
	/**
	 * 设置自动测试
	 */
	public static final short SetAutoCollet=0x0322;

	/**
	 * The alarm and configuration commands take 0x0300 to 0x0302 and 0x0320 to 0x0328, with 0x0321
	 * left free.
	 */
	public static final short DayModelSet = 0x0324;
	/***
	 * 手机开始帮助，sleephelp，指令号
	 */
	public static final short 	SetSleepBegin=0x0038;
	/***
	 * 手机停止帮助，sleephelp，指令号
	 */
	public static final short 	SetSleepHelpEnd=0x0039;

	public static final short QueryLightModelSet = 0x0325;
	public static final short ClockSleepSet = 0x0326;
	public static final short ClockSleepGet = 0x0327;
	
	
	/**
	 * 历史协议指令------End
	 */

	public static final short LookRawData = 0x000F;
	public static final short StopLookRawData = 0x0010;
	/**
	 * The 0x05xx range appears only here.
	 */
	public static final short RawDataPost = 0x506;


	/**测试通知，连接测试用
	 */
	public static final short NOTICE_FOR_TEST_NEW_PROTOCAL = 0x0328; 
	
	/**
	 * The only string constant here: four characters, compared as plain text.
	 */
	public static final String endWith = "$_@-";
}
