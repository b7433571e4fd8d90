package com.bravofen.broker.utils;

/**
 * 全局静态变量设置
 */
public final class KJConfig {

    /**
     * 框架版本
     */
    public static final double VERSION = 2.141;

    /**
     * 错误广播
     */
    public static final String RECEIVER_ERROR = (KJConfig.class.getName() + "org.kymjs.android.frame.error");

    /**
     * 无网络警报广播
     */
    public static final String RECEIVER_NOT_NET_WARN = (KJConfig.class.getName() + "org.kymjs.android.frame.notnet");

    /**
     * SharedPreferences文件名
     */
    public static final String SETTING_FILE = "kjframe_preference";

    /**
     * 仅在Wifi条件下开启联网的设置键
     */
    public static final String ONLY_WIFI = "only_wifi";
}
