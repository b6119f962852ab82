/*
 * Central constants for the app: settings file and key names, sleep stage and rating codes, device
 * prefixes, network endpoints, and limits and invalid markers for vital signs and room readings.
 * Other classes read the static fields directly. Most fields are final. PACKAGE_ENVIRONMENT and
 * the socket addresses and ports are not, so a runtime change there is seen by every later reader.
 */
package com.pelrerex.pro.config;

public class SleepConfig {
	public static final String CONFIG_USER = "user";
	/**
	 * Byte codes 0 and 1 tell the two sides apart.
	 */
	public static final byte DEVICE_LEFT = 0x00;
	public static final byte DEVICE_RIGHT = 0x01;
	public static final String GUIDE_DAY_REPORT = "dayReportGuide";
	public static final String GUIDE_SCORE_DETAIL = "scoreDetailGuide";
	public static final String GUIDE_SEE_SCORE = "seeScoreGuide";
	public static final String GUIDE_LEFT_MENU = "leftMenuGuide";
	public static final String GUIDE_CHART = "chartGuide";
	public static final String GUIDE_EDITOR = "editorGuide";
	public static final String GUIDE_REALTIME = "realTimeGuide";
	public static final boolean isIgoneAppPelrerex = true;
	/**
	 * Not final, so other code may reassign it at runtime.
	 */
	public static int PACKAGE_ENVIRONMENT = 3;
	public static final int UPDATE_TYPE_NONE = 0;
	public static final int UPDATE_TYPE_RECOMM = 1;
	public static final int UPDATE_TYPE_FORCE = 2;
	/**
	 * Rating codes rise with quality: BAD 1, GENEAL 2, GOOD 3.
	 */
	public static final int GOOD = 3;
	public static final int GENEAL = 2;
	public static final int BAD = 1;
	public static final String ZH_CN = "CN";
	public static final String LANG_ZH = "zh";
	public static final String LANG_EN = "en";
	/**
	 * Sleep stage codes run in order from 0 to 4.
	 */
	public static final int WAKE = 0;
	public static final int LIGHTSleep = 1;
	public static final int REMSleep = 2;
	public static final int DeepSleep = 3;
	public static final int SUPPER = 4;
	public static final String SLEEPFONT = "sans-serif-light";

	/**
	 * File names for stored settings, separate from the key names above.
	 */
	public static final String CONFIG_FILENAME = "proConfig";
	public static final String LOGIN_CONFIG_FILENAME = "login";
	public static final String GUIDE_CONFIG_FILENAME = "guide";
	public static final String ADVERTISEMENT_CONFIG_FILENAME = "advertisement";
	public static final String FUN_CLOCK = "clockFunTips";// 白噪音和闹钟引导
	public static final String RESTON_AUTO_START = "restonAutoStart";

	public static final String GUIDE_MONITOR = "monitorGuide";

	// 0测试，1运行，2睡眠助手，3闹钟
	public static final byte Model_Test = 0;
	public static final byte Model_nomal = 1;
	public static final byte Model_sleepHelper = 2;
	public static final byte Model_Alarm = 3;

	// 应用状态
	public static final int APP_STATUS = 3;

	/**
	 * Realtime curve refresh value: 50 by default and 150 for the device named in the comment.
	 */
	public static final short REALTIME_FREQUENCY_DEFAULT = 50;
	public static final short REALTIME_FREQUENCY_SAMSUNG_NOTE2 = 150;// 三星NOTE2设备的实时曲线刷新率
	public static final String ACCOUNT_EMAIL = "1";
	public static final String ACCOUNT_PHONE = "2";
	public static final String CACHE_DIR = "/medica/images";
	/**
	 * Device prefixes differ in length: N1, Z1, Z2 and Z3 have two characters, while M and P have
	 * one.
	 */
	public static final String NoxStart = "N1";
	public static final String WifiBedStart = "M";
	public static final String PillowStart = "P";

	public static final String WifiRestOnStart = "Z3";
	public static final String RestOn_Z1_Start = "Z1";
	public static final String RestOn_Z2_Start = "Z2";

	public static final int HttpPostLeatTime = 2000;

	/**
	 * Both address and port pairs are non-final, so other code can replace them.
	 */
	public static  String  SOCKETADRESS = "203.0.113.10";
	public static  String  Long_SOCKETADRESS = "203.0.113.20";

	public static int SOCKETPORT = 8202;
	public static int Long_SOCKETPORT = 8071;
	public static final int STATUS_SUCCESS = 0;

	public static final byte Save_Cancel = 0x00;
	public static final byte Save_Success = 0x01;

	// 来源类型
	public static final byte Source_App = -1;
	public static final byte Source_Reston = 1;

	public static final byte NoCollet = 0x00;
	public static final byte Conllecting = 0x01;
	/**
	 * -1 sits beside the 0 and 1 collection states as a separate timeout code.
	 */
	public static final byte ConnTimeOut = -1;

	// 心，呼吸，噪音，等没有值的显示
	public static final byte InitValue = -1;

	// 夜间呼吸不稳定上限
	public static final byte BreathHightValueBoy = 20;
	public static final byte BreathHightValueGirl = 20;
	// 夜间呼吸不稳定下限
	public static final byte BreathLowValueBoy = 10;
	public static final byte BreathLowValueGirl = 12;
	// 夜间心率上限
	public static final byte HeartHighValue = 100;
	// 日报 心率上限
	public static final byte ReportHeartHightValue = 100;
	// 日报 心率下限
	public static final byte ReportHeartLowValue = 50;
	// 夜间心率下限
	public static final byte HeartLowValue = 60;
	// 入睡时间
	public static final byte FallASleepTimeHigh = 30;

	// 离床次数
	public static final byte LeaveBedTimesHigh = 2;
	public static final byte WakeUpTimesHigh = 2;
	public static final byte SleepDiff = 6;

	// 胶囊上传数据无效值
	public static final short BreathAndHeartInvoid = 255;
	// 夜间条件
	public static final byte NightSleepCondition = 3;

	// 环境湿度和温度和高低值
	// 高
	public static final byte ETempHighValue = 26;
	public static final byte EWetHighValue = 70;
	/**
	 * 255 marks an invalid noise reading, which is why it is kept apart from the 50 limit below.
	 */
	public static final int EnoiseInvoid = 255;
	public static final short ENoiseHighValue = 50;
	// 低
	public static final byte ETempLowValue = 16;
	public static final byte EWetLowValue = 35;
	// 没有值
	public static final short EWetInvoid = (short) 255;
	/**
	 * 327.0 marks an invalid temperature as a float. ETempInvoid1, 32700, equals this value times
	 * 100.
	 */
	public static final float ETempInvoid = (float) 327.0;
	/**
	 * 65535 is the largest unsigned 16-bit value, so it needs an int.
	 */
	public static final int ELightInvoid = 65535;
	public static final byte ELightHighValue = 20;
	// ETempInvoid1蓝牙定义
	public static final int ETempInvoid1 = 32700;

	// 电量无效值
	public static final byte ELECTRICITY_INVALIDE_VALUE = (byte) 0xff;

	/**
	 * Relationship codes run in sequence from 0 to 5.
	 */
	public static final byte RELATIONSHIP_NONE = 0;
	public static final byte RELATIONSHIP_INVITED = 1;
	public static final byte RELATIONSHIP_WAIT = 2;
	public static final byte RELATIONSHIP_IGNORE = 3;
	public static final byte RELATIONSHIP_FRIEND = 4;
	public static final byte RELATIONSHIP_DELETE = 5;

}
