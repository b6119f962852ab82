/*
 * Shared constants: the SharedPreferences file name and its keys, login parameter keys, a
 * broadcast action name, the low-power threshold, push-extra keys and values, and message jump
 * targets. Callers compare against these values, so changing one breaks data already saved or sent
 * under the old string.
 */
package com.pelrerex.pro.utils;

/**
 * 定义项目中的常量
 *
 */
public class Constants
{
    // /////////////// SharedPreference //////////////////
    public static final String SP_NAME = "pelrerex_sp";
    public static final String SP_KEY_NEWEST_MSG_ID = "sp_key_newest_msg_id";

    public static final String SP_KEY_ENVIRONMENT = "sp_key_environment";
    public static final String SP_KEY_MILKY_NOW_COLLECT_STARTTIME = "sp_key_milky_now_collect_starttime";
    public static final String SP_KEY_MILKY_NOW_COLLECT_COUNTTIME = "sp_key_milky_now_collect_counttime";
    
    public static final String SP_KEY_CLICK_STARTSLEEP_TIMESTEP = "CLICK_STARTSLEEP_TIMESTEP";

    // 从注册页--->登录页当传递的登录页面为该值时，通过需要在登录页多添加一个界面--》创建账号页面;
    public static final String FROM_CREATE_ACCOUNT = "createAccount";

    // 保存在sp中的商城登陆的key
    public static final String KEY_LOGIN_PARAM_UN_READ_FRIEND_REQUEST = "unReadFriendRequest";
    public static final String KEY_LOGIN_PARAM_UN_READ_MESSAGE = "unReadMessage";
    public static final String KEY_LOGIN_PARAM_SLEEP_SYSTEM = "sleepSystem";
    public static final String KEY_LOGIN_PARAM_CHUN_YU = "chunyu";
    public static final String KEY_SAVE_USERINFO_SUCCESS = "KEY_SAVE_USERINFO_SUCCESS";

    public final static String BROCAST_GET_NEW_MESSAGE = "BROCAST_GET_NEW_MESSAGE";

    // ////////////////// Milky ///////////////////////
    public static final int MILKY_LOW_POWER_MIN = 10;   //没电

    public static final String PUSH_EXTRA_TYPE = "extra_type";
    public static final String PUSH_EXTRA_PAGE = "extra_page";
    // 1：监护，2：消息中心
    public static final String PUSH_TYPE_TO_APP = "0";
    /**
     * PUSH_PAGE_TO_MESSAGECENTER and MESSAGE_JUMP_MESSAGE_CENTER share the value "2", so both
     * point to the message center.
     */
    public static final String PUSH_PAGE_TO_MESSAGECENTER = "2";

    public static final String MESSAGE_JUMP_MONITOR = "1";
    public static final String MESSAGE_JUMP_MESSAGE_CENTER = "2";
}
