/*
 * Collects the fixed strings and numbers shared across the push code: intent extra keys, method
 * names, broadcast actions, server request addresses, server command names and LBS timing limits.
 * Every member except DEBUG, which is a mutable static flag, is a constant. The nested ICtrCommand
 * interfaces group the model and command strings by model. The static final String and numeric
 * members are compile-time constants, so Java copies their values into the classes that use them,
 * and changing one means recompiling those classes too.
 */
package com.evrovan.udp.push.common;

public class Constants {

    /** 打开或关闭调试模式 **/
    public static boolean DEBUG = false;

    /** 数据通道开发环境的总开关，上线时必须false **/
    public static final boolean IS_DEVELOP = false;

    /** TAG */
    public static final String TAG = "TAG";

    /** 上报APPID版本 */
    public static final float PUBLIC_PREF_END_VERSION = 4.1f;
    /** bind版本 */
    public static final float BINDER_START_VERSION = 4.2f;
    /** SDK的版本号 */
    public static final String SDK_VERSION = "4.2";

    /** 上报数据加密方式版本号 */
    public static final String ENCRYPT_VERSION = "1.0";

    /** SDK同整个系统的协议版本号 */
    public static final int SDK_AGREEMENT_VERSION = 1;

    /** 睡眠状态服务未初始化时的返回码 */
    public static final int LOGIN_CODE_SLEEP = 1017;

    public static final int CODE_IMEI_ERROR = 1018;

    // 需要传递的信息
    public static final String EXTRA_APP_ID = "app_id";
    /**
     * Keys for values passed between components. Each must keep its exact text, because a reader
     * looks a value up by the same string the writer used.
     */
    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_APP_KEY = "app_key";
    /**
     * Same text as Constants4Inner.META_CHANNEL, so the channel key is identical in the manifest
     * meta-data and here.
     */
    public static final String EXTRA_CHANNEL = "sg_push_channel";
    public static final String EXTRA_APP_VERSION = "app_version";
    public static final String EXTRA_SDK_VERSION = "sdk_version";
    public static final String EXTRA_SDK_VERSION_RECORD = "record_sdk_version";
    public static final String EXTRA_WITH_INITIALIZE = "with_initialize";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_MESSAGE_KEY = "message_key";
    public static final String EXTRA_MESSAGE_SEND_TIMES = "send_times";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_CLIENT_ID = "clientid";
    public static final String EXTRA_MSG = "msg";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_CLEARABLE = "clearable";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_ISDIRECT = "direct_connect";
    public static final String EXTRA_PUSH_SERVICE_PACKAGE = "push_service_package";
    public static final String EXTRA_PUSH_SERVICE_CLASS_NAME = "push_service_name";

    /**
     * 0 and 1 follow the naming of ACTION_PUSH_STATE_UNCONN and ACTION_PUSH_STATE_CONN below: not
     * connected and connected.
     */
    public static final int EXPEND_STATE_UNCONN = 0;
    public static final int EXPEND_STATE_CONN = 1;

    // 方法名
    public static final String METHOD_SEND_MSG_TO_SERVER = "send_msg_to_server";

    /**
     * The method name strings must stay distinct from one another, so that comparing a value picks
     * exactly one of them.
     */
    public static final String METHOD_START_PUSH = "start_push";
    public static final String METHOD_STOP_PUSH = "stop_push";
    public static final String METHOD_BIND_PUSH = "bind_push";
    public static final String METHOD_UNBIND_PUSH = "unbind_push";
    public static final String METHOD_CONNECTIVITY_CHANGE = "connectivity_change";
    public static final String METHOD_ACTIVITY = "activity";
    public static final String METHOD_IN_ACTIVITY = "in_activity";
    public static final String METHOD_TEMP = "temp";

    // service action
    public static final String ACTION_METHOD = "com.evrovan.pushservice.action.METHOD";
    /**
     * These action strings share one prefix. Android matches actions by exact string, so renaming
     * one here without changing the matching sender or intent filter stops delivery.
     */
    public static final String ACTION_RESTART_PUSH = "com.evrovan.pushservice.action.RESTART_PUSH";
    public static final String ACTION_NOTIFICATION_SHOW = "com.evrovan.pushservice.action.notification.SHOW";// 通知栏显示
    public static final String ACTION_MESSAGE_RECEIVE = "com.evrovan.pushservice.action.message.RECEIVE";// 接收到推送信息
    public static final String ACTION_BIND_RECEIVE = "com.evrovan.pushservice.action.bind.RECEIVE";// bind的action接收
    public static final String ACTION_MESSAGE_CLICK = "com.evrovan.pushservice.action.message.CLICK";// 消息被点击
    public static final String ACTION_NOTIFICATION_CLICK = "com.evrovan.pushservice.action.notification.CLICK";// 通知栏消息被点击

    /**
     * Acknowledgement actions are distinct strings from the actions they answer, so a filter for
     * SHOW does not receive SHOW_ACK.
     */
    public static final String ACTION_NOTIFICATION_SHOW_ACK = "com.evrovan.pushservice.action.notification.SHOW_ACK";// 通知栏显示
    public static final String ACTION_NOTIFICATION_CLICK_ACK = "com.evrovan.pushservice.action.notification.CLICK_ACK";// 通知栏点击ack

    public static final String ACTION_PAYLOAD_CLICK = "com.evrovan.pushservice.action.payload.CLICK";// payload点击后action
    public static final String ACTION_PAYLOAD_CLICK_ACK = "com.evrovan.pushservice.action.payload.CLICK_ACK";// payload点击后ack

    public static final String ACTION_PUSH_STATE_UNCONN = "com.evrovan.pushservice.action.pushstate.unconn";// 跟服务器断开
    public static final String ACTION_PUSH_STATE_CONN = "com.evrovan.pushservice.action.pushstate.conn";// 跟服务器连接

    // 服务器指令
    public static final String ACTION_COMMAND = "com.evrovan.pushservice.action.COMMAND";
    /**
     * The command values lbs_start and lbs_stop differ from the start and stop values in
     * ICtrCommand.Lbs, which are the plain words start and stop.
     */
    public static final String EXTRA_COMMAND = "command";
    public static final String COMMAND_LBS_START = "lbs_start";
    public static final String COMMAND_LBS_STOP = "lbs_stop";

    /** SERVER地址 **/
    // 基础地址
    private static final String HTTP_BASIC = "http://config.push-vendor.example/";

    // PULL相关
    private static final String HTTP_PULL = "http://pull.push-vendor.example/";

    // 基础测试地址
    private static final String HTTP_TEST_BASIC = "http://203.0.113.10/";

    /**
     * Each request address joins a private base with a path. Both parts are constants, so the
     * joined text is fixed at compile time, and the private bases are reachable only through these
     * fields.
     */
    public static final String HTTP_PUSH_SERVER = HTTP_BASIC
            + "config/pushserver.do";

    public static final String HTTP_REPORT_LOG = HTTP_PULL
            + "report/device_info";

    public static final String HTTP_COMMON_LOG = HTTP_PULL
            + "report/push_operation.do";

    public static final String HTTP_ERROR_LOG = HTTP_PULL + "report/log.do";

    public static final String HTTP_REPORT_LBS_INFO = HTTP_PULL
            + "report/consumption";

    public static final String HTTP_REQUEST_PIC_URL = HTTP_PULL
            + "pull/img/real-url";

    // 开发地址
    private static final String HTTP_DEV = "http://10.11.206.68:8090/";

    /** 标签相关接口 **/
    // 操作标签地址
    private static final String HTTP_LABEL_URL = "http://config.push-vendor.example/internal/tag/custom/";

    // add操作
    public static final String HTTP_REQUEST_ADD_LABEL_URL = HTTP_LABEL_URL
            + "add";

    // remove操作
    public static final String HTTP_REQUEST_REMOVE_LABEL_URL = HTTP_LABEL_URL
            + "remove";

    // clear操作
    public static final String HTTP_REQUEST_CLEAR_LABEL_URL = HTTP_LABEL_URL
            + "clear";

    // list用户标签
    public static final String HTTP_REQUEST_LIST_USER_LABEL_URL = HTTP_LABEL_URL
            + "get";

    // list应用相关标签
    public static final String HTTP_REQUEST_LIST_APP_LABEL_URL = HTTP_LABEL_URL
            + "list";

    /** 网络检测 **/
    // 测网接口
    public static final String HTTP_REQUEST_NET_DETECTION_URL = HTTP_PULL
            + "report/network";

    /** 动态配置接口 **/
    // 获取服务端配置信息
    public static final String HTTP_REQUEST_DYNAMIC_CONFIG_URL = HTTP_BASIC
            + "config/sdk";

    /**
     * Interface members are implicitly public, static and final, and nested interfaces are
     * implicitly static, so values such as ICtrCommand.CORE.MODE_VALUE are read without any
     * instance.
     */
    public static interface ICtrCommand {
        String MSG_APPID = "1";// 消息请求位于appid为1的服务端
        /**
         * PAYLOD_APPID has the same text as Constants4Inner.META_APP_ID and
         * Constants4Inner.PARAM_APPID.
         */
        String PAYLOD_APPID = "appid";
        String MODEL = "model";
        String COMMAND = "command";
        String HTTP = "http";
        String TCP = "tcp";

        String TASKID = "taskId";// 任务执行ID

        /**
         * core model相关的命令
         */
        interface CORE {
            /**
             * The commands come in start and stop pairs, except net_detect, which has no matching
             * stop value.
             */
            String MODE_VALUE = "push_core";// model的值
            String COMMAND_COMMLOG_START = "commlog_start";// 常规日志上传开关打开
            String COMMAND_COMMLOG_STOP = "commlog_stop";// 常规日志上传开关关闭
            String COMMAND_ERROLOG_START = "errolog_start";// 错误日志上传开关打开
            String COMMAND_ERROLOG_STOP = "errolog_stop";// 错误日志上传开关关闭
            String COMMAND_REPORT_START = "report_start";// 数据收集开关打开
            String COMMAND_REPORT_STOP = "report_stop";// 数据收集开关关闭
            String COMMAND_ACTIVE_START = "active_start";// 用户活跃上传开关打开
            String COMMAND_ACTIVE_STOP = "active_stop";// 用户活跃上传开关关闭
            String COMMAND_NET_DETECTION_START = "net_detect";// 网络侦测
        }

        /**
         * Lbs model相关的命令
         */
        interface Lbs {
            /**
             * The start and stop texts of Lbs are generic words, so only this model value tells
             * them apart from the commands of other models.
             */
            String MODE_VALUE = "collect_map_lbs";// model的值
            String COMMAND_START = "start";// 开启命令
            String COMMAND_STOP = "stop";// 停止命令

            String SDK_STATE = "map_sdk_state";// sdk 开启状态常量，用于配置文件中

            /**
             * This limit is an int, unlike the two intervals below, which are longs in
             * milliseconds.
             */
            int MAX_UPLOAD_BYTE_BY_3G = 200;// 3G网络每天最多上传量
            /**
             * 3 * 60 * 1000 is evaluated in int as 180000, well within int range, and then widened
             * to long. 5 * 60 * 1000 below gives 300000, so the retry interval is shorter than the
             * report interval.
             */
            long TRY_REPORT_INTERVAL = 3 * 60 * 1000;// {3}分钟尝试上传数据
            long REPORT_INTERVAL = 5 * 60 * 1000;// {5}分钟上报间隔
        }

    }
}
