/*
 * Holds the app's server endpoints as mutable static strings, each built by joining a host prefix
 * to a fixed path. initEnvironment picks the web, API and socket hosts for a numeric environment
 * code and copies them into SERVER_HOST, HTML5_Web and SleepConfig.SOCKETADRESS. It then calls
 * initWebUrl and initHtml5 to rebuild the derived URLs from those hosts. The field initializers
 * run once at class load, when the host fields have no value yet, so the derived URLs are usable
 * only after initEnvironment has run. The socket address and port are read back through
 * SleepConfig, whose static fields this class shares with its callers.
 */
package com.pelrerex.pro.config;

public class WebUrlConfig {

	/**
	 * These three host fields have no initializer, so they stay null until initEnvironment assigns
	 * them in one of its branches.
	 */
	public static String HTIM5_WEB_CHINA;
	public static String HOST_INTERNET;
	public static String SOCKETADDRESS_CHINA;
	/**
	 * Returns the address that initEnvironment copied from SOCKETADDRESS_CHINA into SleepConfig,
	 * not this class's own field.
	 */
	public static String getSocketAddress() {
		return SleepConfig.SOCKETADRESS;
	}

	/**
	 * initEnvironment sets the port only for environments 1 and 3, so every other environment
	 * keeps whatever value SleepConfig already holds.
	 */
	public static int getSocketPort() {
		return SleepConfig.SOCKETPORT;
				
	}
	/**
	 * Copied once at class load from HTIM5_WEB_CHINA, which is still null then. A later change to
	 * HTIM5_WEB_CHINA alone does not reach this field; only the assignment in initEnvironment
	 * updates it.
	 */
	public static String HTML5_Web = HTIM5_WEB_CHINA;
	/**
	 * SERVER_HOST is null at class load, and Java string concatenation turns a null into the text
	 * null. Each URL below therefore begins with null followed by its path until initWebUrl
	 * rebuilds it.
	 */
	public static String SERVER_HOST = HOST_INTERNET;
	/**
	 * These log URLs do not depend on SERVER_HOST, so initEnvironment never changes them; only the
	 * TestModel web host override (TestModelUtils.initIp) points them at that host.
	 */
	public static final String URL_TraceLog="http://logstats.example/log-service/z1/log-op.do";
	/**
	 * Test counterpart of URL_TraceLog. Unlike that field it is not final, so it can be reassigned
	 * at run time.
	 */
	public static String URL_TraceLog_Test="http://203.0.113.10:8060/log-service/z1/log-op.do";
	public static String Upload_Err_log="http://logstats.example/log-service/z1/log-error.do";
	public static String UploadTimeZONE = SERVER_HOST + "/pro/account/timezone";
	public static String URL_CHECK_BIND = SERVER_HOST + "/pro/account/device/isbind";
	public static String URL_REGIST = SERVER_HOST + "/pro/account/register";
	public static String URL_CHECK_UPDATE = SERVER_HOST + "/pro/version/update/v2";// 应用版本更新
	public static String URL_ACTIVATE = SERVER_HOST + "/pro/account/activate/send"; // 重新发送激活链接
	public static String URL_EDIT_USERINFO = SERVER_HOST + "/pro/account/user/edit";
	public static String URL_UPLOAD_IMAGE = SERVER_HOST + "/pro/account/user/avator"; // 上传头像
	public static String URL_LOGIN = SERVER_HOST + "/pro/account/login";
	public static String URL_DEVICE_LIST = SERVER_HOST + "/pro/account/device/info"; // 获取账户绑定的设备列表
	public static String URL_FORGET_PWD = SERVER_HOST + "/pro/account/pwd/forget"; // 申请找回密码
	public static String URL_RESET_PWD = SERVER_HOST + "/pro/account/pwd/reset"; // 重置登陆密码
	public static String URL_BIND_DEVICE = SERVER_HOST + "/pro/account/device/bind";
	public static String URL_UNBIND_DEVICE = SERVER_HOST + "/pro/account/device/unbind";
	public static String URL_FEEDBACK = SERVER_HOST + "/pro/feedback/upload";// 客户意见反馈
	public static String URL_UPLOAD_VERSION = SERVER_HOST + "/pro/account/device/version"; //上传设备硬件版本
	public static String URL_SLEEP_HELPER_INFO = SERVER_HOST + "/pro/account/sleep/aiding";// 获取睡眠家功能设置
	public static String URL_SLEEP_HELPER_SETTING = SERVER_HOST + "/pro/account/sleep/aiding/replace";// 设置睡眠家功能
	public static String URL_SET_MAINACCOUNT = SERVER_HOST + "/pro/old/member/choose";// 根据老账号设置主账号
	public static String URL_CREATE_MEMBER = SERVER_HOST + "/pro/old/member/create";// 根据老账号创建家庭成员
	public static String URL_DELETE_MEMBER = SERVER_HOST + "/pro/old/member/del";// 根据老账号删除家庭成员
	public static String URL_SEARCH_USER = SERVER_HOST + "/pro/account/user/search"; // 搜索手机号或EMail查询APP用户
	public static String URL_CANCEL_ATTENTION = SERVER_HOST + "/pro/account/friend/del"; // 取消关注
	public static String URL_BIND_PLATFORM_ACCOUNT = SERVER_HOST + "/pro/account/third/bind";// 绑定第三方账户
	public static String URL_GET_SLEEP_CONFIG = SERVER_HOST + "/pro/account/sleep/remind"; // 获取睡眠提醒及关灯设置
	public static String URL_SET_SLEEP_REMIND_CONFIG = SERVER_HOST + "/pro/account/sleep/remind/replace"; // 设置睡眠提醒及关灯设置
	public static String URL_SET_AUTO_START_CONFIG = SERVER_HOST + "/pro/account/sleep/timing/replace"; // 设置自动启动
	public static String URL_EDIT_REMARKNAME = SERVER_HOST + "/pro/account/friend/remark"; // 设置用户备注名
	public static String URL_EDIT_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/repalce"; // 设置智能闹钟
	public static String URL_DELETE_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/del"; // 删除智能闹钟
	public static String URL_EDIT_USER_EXT_INFO = SERVER_HOST + "/pro/account/user/ext/edit"; // 用户修改个人资料
	public static String URL_FRIEND_REQUEST = SERVER_HOST + "/pro/account/friend/request/list";// 关注请求列表
	public static String URL_ATTENTION_USER = SERVER_HOST + "/pro/account/friend/request/v2"; // 发送关注请求
	public static String URL_AGREE_REQUEST = SERVER_HOST + "/pro/account/friend/agree"; // 同意好友关注请求
	public static String URL_IGNORE_REQUEST = SERVER_HOST + "/pro/account/friend/ignore"; // 忽略请求
	public static String URL_DOWN_HISTORY = SERVER_HOST + "/pro/data/history"; // 下载历史数据
	public static String URL_UPLOAD_HISTORY = SERVER_HOST + "/pro/data/history/upload"; // 上传历史数据
	public static String URL_LOAD_ADVERTISEMENT = SERVER_HOST + "/pro/account/channel/ad"; // 获取广告
	public static String DOWNLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark"; // 下载用户备注
	public static String UPLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark/upload"; // 上传用户备注
	public static String DOWNLOAD_ADVICECOMMENT = SERVER_HOST + "/pro/data/advicecomment"; // 下载建议评论
	/**
	 * A fixed full URL that does not use SERVER_HOST, so switching the environment leaves it
	 * unchanged.
	 */
	public static String URL_PHOTO_LITE = "http://webapi.example/webapi";	//美容仪图片分享打开网页
	public static String DOWNLOAD_HISTORYCOUNT = SERVER_HOST + "/pro/data/history/count"; // 下载历史数据数量
	public static String GET_VERIFICATION_CODE_URL = SERVER_HOST + "/pro/account/register/code"; // 获取验证码
	/**
	 * Holds only a path with no host, unlike its neighbours. The same holds for
	 * URL_THIRD_PART_LOGIN and URL_REQUEST_CODE, and initWebUrl keeps all three host-free.
	 */
	public static String URL_ACCOUNT_BIND_STEP1 = "/pro/account/user/bind/step1"; // 账号绑定 验证
 	public static String URL_FORGET_PASSWORD_STEP_ONE = SERVER_HOST + "/pro/account/pwd/forget/setp1"; // 忘记密码 输入账号
 	public static String URL_THIRD_PART_LOGIN = "/pro/account/third/login";// 使用第三方登陆
 	public static String URL_REQUEST_CODE = "/pro/account/servercode";// 提交验证码请求
 	public static String URL_FORGET_PASSWORD_STEP_SECOND = SERVER_HOST + "/pro/account/pwd/forget/setp2";// 忘记密码重设密码
 	public static String URL_CHECK_USER_EXIST = SERVER_HOST + "/pro/account/user/exist";// 快速注册账号验证
 	public static String URL_CHECK_VERFICATION = SERVER_HOST + "/pro/account/user/code/check";// 检验验证码是否正确
 	public static String URL_DEVICE_DETAIL = SERVER_HOST + "/pro/account/device/detail";// 获取设备信息
 	
 	public static String WIFI_close_time_set = SERVER_HOST + "/pro/config/wificlose/setting";// NOX Pillow上传闭合 
	public static String WIFI_close_time_get = SERVER_HOST + "/pro/config/wificlose/get";// NOX Pillow Wifi定时关闭
 	
//HTML5数据 
	public static String RANK_FRIEND = HTML5_Web + "/rank/rankList.html"; // 关注的好友排行榜分享
 	public static String AttendFriend =  HTML5_Web + "/rank/attentionF.html?plat=android";//关注的好友分享
 	
 	
    /**
     * Format pattern: %1$s is the first argument to String.format and fills the lang query value.
     * The string must be formatted before use, or the placeholder text is sent as it stands.
     */
    public static String URL_NOX_INSTRUCTION=HTML5_Web + "/manual/nox/index.html?lang=%1$s&plat=android";
    public static String URL_PILLOW_INSTRUCTION=HTML5_Web + "/manual/pillow/index.html?lang=%1$s&plat=android";
    
    
    /**
     * Rebuilds each host-prefixed URL from the current SERVER_HOST, so it has to run after
     * SERVER_HOST is set. A new host-based field needs a matching line here, or it keeps its
     * class-load value. For example, with environment 3, URL_LOGIN becomes that branch's
     * HOST_INTERNET value followed by /pro/account/login.
     */
    public static void initWebUrl(){
    	
    	URL_LOAD_ADVERTISEMENT = SERVER_HOST + "/pro/account/channel/ad"; 
    	
    	UploadTimeZONE = SERVER_HOST + "/pro/account/timezone";
    	 URL_CHECK_BIND = SERVER_HOST + "/pro/account/device/isbind";
    	 URL_REGIST = SERVER_HOST + "/pro/account/register";
    	 URL_CHECK_UPDATE = SERVER_HOST + "/pro/version/update/v2";// 应用版本更新
    	 URL_ACTIVATE = SERVER_HOST + "/pro/account/activate/send"; // 重新发送激活链接
    	 URL_EDIT_USERINFO = SERVER_HOST + "/pro/account/user/edit";
    	 URL_UPLOAD_IMAGE = SERVER_HOST + "/pro/account/user/avator"; // 上传头像
    	 URL_LOGIN = SERVER_HOST + "/pro/account/login";
    	 URL_DEVICE_LIST = SERVER_HOST + "/pro/account/device/info"; // 获取账户绑定的设备列表
    	 URL_FORGET_PWD = SERVER_HOST + "/pro/account/pwd/forget"; // 申请找回密码
    	 URL_RESET_PWD = SERVER_HOST + "/pro/account/pwd/reset"; // 重置登陆密码
    	 URL_BIND_DEVICE = SERVER_HOST + "/pro/account/device/bind";
    	 URL_UNBIND_DEVICE = SERVER_HOST + "/pro/account/device/unbind";
    	 URL_FEEDBACK = SERVER_HOST + "/pro/feedback/upload";// 客户意见反馈
    	 URL_UPLOAD_VERSION = SERVER_HOST + "/pro/account/device/version"; //上传设备硬件版本
    	 URL_SLEEP_HELPER_INFO = SERVER_HOST + "/pro/account/sleep/aiding";// 获取睡眠家功能设置
    	 URL_SLEEP_HELPER_SETTING = SERVER_HOST + "/pro/account/sleep/aiding/replace";// 设置睡眠家功能
    	 URL_SET_MAINACCOUNT = SERVER_HOST + "/pro/old/member/choose";// 根据老账号设置主账号
    	 URL_CREATE_MEMBER = SERVER_HOST + "/pro/old/member/create";// 根据老账号创建家庭成员
    	 URL_DELETE_MEMBER = SERVER_HOST + "/pro/old/member/del";// 根据老账号删除家庭成员
    	 URL_SEARCH_USER = SERVER_HOST + "/pro/account/user/search"; // 搜索手机号或EMail查询APP用户
    	 URL_CANCEL_ATTENTION = SERVER_HOST + "/pro/account/friend/del"; // 取消关注
    	 URL_BIND_PLATFORM_ACCOUNT = SERVER_HOST + "/pro/account/third/bind";// 绑定第三方账户
    	 URL_GET_SLEEP_CONFIG = SERVER_HOST + "/pro/account/sleep/remind"; // 获取睡眠提醒及关灯设置
    	 URL_SET_SLEEP_REMIND_CONFIG = SERVER_HOST + "/pro/account/sleep/remind/replace"; // 设置睡眠提醒及关灯设置
    	 URL_SET_AUTO_START_CONFIG = SERVER_HOST + "/pro/account/sleep/timing/replace"; // 设置自动启动
    	 URL_EDIT_REMARKNAME = SERVER_HOST + "/pro/account/friend/remark"; // 设置用户备注名
    	 URL_EDIT_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/repalce"; // 设置智能闹钟
    	 URL_DELETE_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/del"; // 删除智能闹钟
    	 URL_EDIT_USER_EXT_INFO = SERVER_HOST + "/pro/account/user/ext/edit"; // 用户修改个人资料
    	 URL_FRIEND_REQUEST = SERVER_HOST + "/pro/account/friend/request/list";// 关注请求列表
    	 URL_ATTENTION_USER = SERVER_HOST + "/pro/account/friend/request/v2"; // 发送关注请求
    	 URL_DOWN_HISTORY = SERVER_HOST + "/pro/data/history"; // 下载历史数据
    	 URL_UPLOAD_HISTORY = SERVER_HOST + "/pro/data/history/upload"; // 上传历史数据
 	 	 DOWNLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark"; // 下载用户备注
 	 	 UPLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark/upload"; // 上传用户备注
 	 	 DOWNLOAD_ADVICECOMMENT = SERVER_HOST + "/pro/data/advicecomment"; // 下载建议评论
 	 	 // Reassigned to the same fixed value it was declared with; it does not depend on
 	 	 // SERVER_HOST.
 	 	 URL_PHOTO_LITE = "http://webapi.example/webapi";	//美容仪图片分享打开网页
 	 	 DOWNLOAD_HISTORYCOUNT = SERVER_HOST + "/pro/data/history/count"; // 下载历史数据数量
 	 	 WIFI_close_time_set = SERVER_HOST + "/pro/config/wificlose/setting";// NOX Pillow上传闭合 
 		 WIFI_close_time_get = SERVER_HOST + "/pro/config/wificlose/get";// NOX Pillow Wifi定时关闭
     	 URL_AGREE_REQUEST = SERVER_HOST + "/pro/account/friend/agree"; // 同意好友关注请求
    	 URL_IGNORE_REQUEST = SERVER_HOST + "/pro/account/friend/ignore"; // 忽略请求
    	 GET_VERIFICATION_CODE_URL = SERVER_HOST + "/pro/account/register/code"; // 获取验证码
    	 // The relative paths are reset without a host, matching their declarations.
    	 URL_ACCOUNT_BIND_STEP1 = "/pro/account/user/bind/step1"; // 账号绑定 验证
     	 URL_FORGET_PASSWORD_STEP_ONE = SERVER_HOST + "/pro/account/pwd/forget/setp1"; // 忘记密码 输入账号
     	 URL_THIRD_PART_LOGIN = "/pro/account/third/login";// 使用第三方登陆
     	 URL_REQUEST_CODE = "/pro/account/servercode";// 提交验证码请求
     	 URL_FORGET_PASSWORD_STEP_SECOND = SERVER_HOST + "/pro/account/pwd/forget/setp2";// 忘记密码重设密码
     	 URL_CHECK_USER_EXIST = SERVER_HOST + "/pro/account/user/exist";// 快速注册账号验证
     	 URL_CHECK_VERFICATION = SERVER_HOST + "/pro/account/user/code/check";// 检验验证码是否正确
     	 URL_DEVICE_DETAIL = SERVER_HOST + "/pro/account/device/detail";// 获取设备信息
    }
    
    /**
     * Rebuilds the four HTML5 page URLs from the current HTML5_Web, so HTML5_Web must be assigned
     * first. The two manual URLs keep their %1$s placeholder.
     */
    public static void initHtml5(){
    	
    	RANK_FRIEND = HTML5_Web + "/rank/rankList.html"; // 关注的好友排行榜分享
     	AttendFriend =  HTML5_Web + "/rank/attentionF.html?plat=android";//关注的好友分享
     	URL_NOX_INSTRUCTION=HTML5_Web + "/manual/nox/index.html?lang=%1$s&plat=android";
        URL_PILLOW_INSTRUCTION=HTML5_Web + "/manual/pillow/index.html?lang=%1$s&plat=android";
    
    }
    
    /**
     * Stores the environment code in SleepConfig, then chooses host strings by that code. Codes 1,
     * 2, 3 and 4 each have a branch; any other value, including 0 or a negative, takes the final
     * branch. The branches compare SleepConfig's copy, which equals the argument at this point.
     */
    public static void initEnvironment(int enveronment){
    	SleepConfig.PACKAGE_ENVIRONMENT = enveronment;
    	if(SleepConfig.PACKAGE_ENVIRONMENT == 1){
    		 HTIM5_WEB_CHINA = "http://203.0.113.10:89";
        	 HOST_INTERNET = "https://203.0.113.10:9583";//uat
        	 SOCKETADDRESS_CHINA="203.0.113.10";
        	  // Of all the branches, only environments 1 and 3 assign the port; the others leave
        	  // SleepConfig.SOCKETPORT as it was.
        	  SleepConfig.SOCKETPORT=8202;
    		
    	}else if (SleepConfig.PACKAGE_ENVIRONMENT == 2) {
    		 HTIM5_WEB_CHINA = "https://webapi.test.example";
        	 HOST_INTERNET = "https://webapi.test.example";//uat
        	 SOCKETADDRESS_CHINA="203.0.113.20";
		} else 	if (SleepConfig.PACKAGE_ENVIRONMENT == 3) {
    		 HTIM5_WEB_CHINA = "https://apph5.example";
        	 HOST_INTERNET = "https://steward.example";//yun
        	 SOCKETADDRESS_CHINA="ccm.example";
        	  SleepConfig.SOCKETPORT=8202;
    		
    	} else if(SleepConfig.PACKAGE_ENVIRONMENT == 4){
    		
    		HTIM5_WEB_CHINA = "http://192.168.1.100:81";
    	    HOST_INTERNET =  "http://192.168.1.199:9080";//test
    		SOCKETADDRESS_CHINA="192.168.1.199";
    	}else{// TEST_HTTPS
    		HTIM5_WEB_CHINA = "https://192.168.1.100:81";
    	    HOST_INTERNET = "https://192.168.1.199:9080";//test
    		SOCKETADDRESS_CHINA="192.168.1.199";
    	}
    	// Order matters here: the hosts are copied into SERVER_HOST and HTML5_Web before
    	// initWebUrl and initHtml5 read them. Otherwise the URLs would be rebuilt from the
    	// previous hosts, or from null on a first call.
    	SERVER_HOST = HOST_INTERNET;
    	HTML5_Web = HTIM5_WEB_CHINA;
    	// Feeds getSocketAddress, which reads SleepConfig rather than SOCKETADDRESS_CHINA.
    	SleepConfig.SOCKETADRESS = SOCKETADDRESS_CHINA;
    	initWebUrl();
    	initHtml5();
    			
    }

}
