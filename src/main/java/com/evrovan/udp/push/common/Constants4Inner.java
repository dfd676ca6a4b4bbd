/*
 * Holds the names the push code uses internally: local file names, the manifest meta-data keys
 * that CommonInfo.init reads, preference file and key names, notification data keys, layout and
 * view id names, intent send modes and message type codes. Every member is a public static final
 * constant, so its value is copied at compile time into the classes that use it. Several texts
 * repeat others, such as "appid" here and in Constants.ICtrCommand, and the channel key shared
 * with Constants.EXTRA_CHANNEL.
 */
package com.evrovan.udp.push.common;

public class Constants4Inner {

    // SDK本地文件
    /** 日志文件名 */
    public static final String FILE_LOG = "file_log.txt";

    // 待上传文件记录
    public static final String FILE_UPLOAD = "file_upload.txt";

    // 配置文件中meta-data的参数名字
    public static final String META_APP_ID = "appid";// push platform的AppId
    public static final String META_APP_KEY = "appkey";

    /**
     * CommonInfo.init reads this key with getBoolean and a default of true, as it does
     * META_ACTIVE_ENABLE and META_DEVICE_INFO, so leaving any of these three out of the manifest
     * keeps that feature on.
     */
    public static final String META_ENABLE = "PushServiceEnabledDefault";
    /**
     * Read as a float, so a meta-data value stored as another type makes getFloat return 0.0f.
     */
    public static final String META_SDK_VERSION = "SdkVersion";
    public static final String META_CHANNEL = "sg_push_channel";// 渠道号的Key
    /**
     * Its text differs from PARAM_ACTIVE_ENABLE (active_enable), so the manifest setting and that
     * parameter are looked up under different keys.
     */
    public static final String META_ACTIVE_ENABLE = "sg_push_active_enable";// 主动控制激活开关的Key
    public static final String META_DEVICE_INFO = "sg_push_deviceInfo_enable";// 是否上报设备信息

    // 是否输出log
    public static final String DEBUG_LOG = "debug_log";

    // 推送参数保存文件名
    public static final String PREFERENCE_PUSH_SETTING = "push_service_setting";
    /**
     * Saved data is stored under the preference file names and the keys below. Renaming one does
     * not move values already saved under the old text.
     */
    public static final String PREFERENCE_PUSH_SETTING_BIND = "push_service_setting_bind";
    // 服务客户端ID
    public static final String PARAM_CLIENT_ID = "client_id";
    // 当前程序ID
    public static final String PARAM_APPID = "appid";
    // 接下来再次连接时间
    public static final String PARAM_NEXT_CONNECT_TIME = "next_connext_time";
    // 上次连接时间
    public static final String PARAM_LAST_CONNECT_TIME = "last_connect_time";
    // 上次网络连接类型
    public static final String PARAM_LAST_NET_TYPE = "last_net_type";
    // 接下来写下日志时间
    public static final String PARAM_NEXT_LOG_TIME = "next_log_time";
    // 下次LBS上报时间
    public static final String PARAM_NEXT_LBS_REPORT_TIME = "next_lbs_report_time";
    // 下次获得PushServer时间
    public static final String PARAM_GET_CONFIG_TIME = "push_server_get_config_time";
    // Push服务器IP地址和端口
    public static final String PARAM_PUSH_IP = "push_server_ip";
    /**
     * The server IP and port are stored under two separate keys, so changing one does not update
     * the other.
     */
    public static final String PARAM_PUSH_PORT = "push_server_port";

    // WIFI链接次数
    public static final String PARAM_WIFI_CONNECT_NUMS = "wifi_nums";
    // 移动网络链接次数
    public static final String PARAM_MOBILE_CONNECT_NUMS = "mobile_nums";

    // 服务器连接状态
    public static final String PARAM_IS_CONNECTED = "is_connected";
    // SDK是否开启
    public static final String PARAM_PUSH_ENABLE = "push_service_enabled";
    // 返回intent字段
    public static final String PARAM_IS_DIRECT = "is_direct";
    // 返回通知栏显示优先级
    public static final String PARAM_PRIORITY = "priority";

    // 是否允许状态条显示
    public static final String PARAM_NOTI_SHOW = "noti_display";
    // 下次激活时间
    public static final String PARAM_ACTIVE = "next_active_time";
    /**
     * Paired with PARAM_ACTIVE: one key holds the next active time and the other the next inactive
     * time.
     */
    public static final String PARAM_INACTIVE = "next_inactive_time";

    // 是否铃声提示
    public static final String PARAM_NOTI_RING = "noti_ring";
    // 是否震动提示
    public static final String PARAM_NOTI_VIBRATE = "noti_vibrate";

    // 是否上传常规日志/错误日志
    public static final String PARAM_COMMLOG_UPLOAD_ENABLE = "commlog_upload_flag";
    /**
     * Error log uploads have their own flag, but this class has no separate next-time key for
     * them; PARAM_COMMLOG_UPLOAD_NEXT_TIME is the only upload timing key.
     */
    public static final String PARAM_ERROLOG_UPLOAD_ENABLE = "errolog_upload_flag";
    // 下一次上传日志的时间
    public static final String PARAM_COMMLOG_UPLOAD_NEXT_TIME = "commlog_upload_next_time";

    // 是否打开主动控制激活开关
    public static final String PARAM_ACTIVE_ENABLE = "active_enable";

    // SDK版本
    public static final String PARAM_SDK_VERSION = "sdk_version";

    // lbs统计相关常量
    // 已采集总量
    public static final String PARAM_COLLECT_DATA_SUM = "collect_data_sum";
    // 已采集总次数
    public static final String PARAM_COLLECT_COUNTER = "collect_counter";
    // 已上传总量
    public static final String PARAM_UPLOAD_DATA_SUM = "upload_data_sum";
    // 已上传总次数
    public static final String PARAM_UPLOAD_COUNTER = "upload_counter";
    // 3G网络当日已上传总量
    public static final String PARAM_UPLOAD_DATA_BY_3G = "upload_data_by_3g";
    // 3G网络流量超标次数
    public static final String PARAM_EXCEED_COUNTER = "exceed_counter";
    // 上次激活时间戳
    public static final String PARAM_LAST_ACTIVE = "last_active_ts";

    // UUID
    public static final String PARAM_UUID = "upush_uuid";

    // 推送内容数据标识前缀
    public static final String SUFFIX_H = "high_";
    public static final String SUFFIX_M = "middle_";
    /**
     * Despite their SUFFIX names, these three values are prefixes, one per priority level, each
     * ending in an underscore.
     */
    public static final String SUFFIX_L = "low_";

    // 推送内容数据标识
    public static final String DATA_TITLE = "title";
    /**
     * DATA_TITLE, DATA_TEXT, DATA_URL and DATA_CLEARABLE have the same texts as
     * Constants.EXTRA_TITLE, EXTRA_TEXT, EXTRA_URL and EXTRA_CLEARABLE.
     */
    public static final String DATA_TEXT = "text";
    public static final String DATA_TICKER = "tickerText";
    public static final String DATA_LOGO = "logo";
    public static final String DATA_URL = "url";
    public static final String DATA_RING = "ring";
    public static final String DATA_VIBRATE = "vibrate";
    public static final String DATA_CLEARABLE = "clearable";
    public static final String DATA_DISPLAY = "display";
    public static final String DATA_SOUND = "sound";

    /**
     * iconId and bigPicId use camel case, unlike the underscore style of most other keys, so any
     * lookup must use this exact casing.
     */
    public static final String DATA_ICON_ID = "iconId";
    public static final String DATA_BIGPIC_ID = "bigPicId";
    public static final String DATA_BIGTEXT = "bigText";

    public static final String CUSTOM_LAYOUT = "custom_layout";// 自定义布局类型

    // 高中低优先级
    public static final String DATA_PRIORITY = "priority";

    // intent发送标识
    public static final int SEND_INTENT_UNDIRECT = 0;
    public static final int SEND_INTENT_DIRECT = 1;
    public static final int SEND_INTENT_NO = 2;// 完全不发送intent

    /** 推送进程名 **/
    public static final String PROCESS_PUSH = "push_service";

    /** 默认的大图标id **/
    public static final String DEFAULT_BIG_ICON = "sg_push_default_big_icon";

    /** 默认的小图标id **/
    public static final String DEFAULT_SMALL_ICON = "sg_push_default_small_icon";
    /**
     * Unlike the names around it, this text has no sg_push_ prefix, so anything that looks it up
     * by name must use it exactly as written.
     */
    public static final String DEFAULT_TRANSPARENCY_ICON = "default_transparency";

    /** 自定义图片通知布局id **/
    public static final String LAYOUT_BIG_PIC = "sg_push_bigpic_notification";

    /** 图片id **/
    public static final String BIG_PIC = "sg_push_big_pic";

    /** 自定义通知栏布局id **/
    public static final String LAYOUT_CUSTOM = "sg_push_custom_notifition";

    /** 大图标 **/
    public static final String BIG_ICON = "sg_push_big_icon";

    /** 标题 **/
    public static final String TITLE = "sg_push_title";

    /** 描述 **/
    public static final String CONTENT = "sg_push_content";

    /** 时间 **/
    public static final String TIME = "sg_push_time";

    /** 小图标 **/
    public static final String SMALL_ICON = "sg_push_small_icon";

    /***************************************** 配置 **********************************************/

    /** pushservice 推送APPID **/
    public static final String APPID_PUSHSERVICE = "1";

    /** 本地UUID前缀 **/
    public static final String UUID_PREFIX = "SOUGOU";

    /** 统一编码 **/
    public static final String ENCODING = "UTF-8";

    /** 通用消息 **/
    public static final String MSG_TYPE_COMMON = "1";
    /** payload消息 **/
    public static final String MSG_TYPE_PAYLOAD = "0";
}
