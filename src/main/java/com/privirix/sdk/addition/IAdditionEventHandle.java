/*
 * Declares the string tags for add-on events (init, setting, share, purchase, auth and others) and
 * the single callback, handleEvent, through which an event is reported. Each report carries its
 * tag, a numeric status documented as a QCErrorCode value, and a map of string parameters.
 */
package com.privirix.sdk.addition;

import java.util.Map;

/**
 * 事件关联接口
 */
public interface IAdditionEventHandle {
    // 相关的事件ID字符串
    public static final String EVENT_INIT = "init";
    public static final String EVENT_SETTING = "setting";
    public static final String EVENT_SHARE = "share";
    public static final String EVENT_NATIVE = "native";
    public static final String EVENT_PURCHASE = "purchase";
    public static final String EVENT_GETSKULIST = "getskulist";
    public static final String EVENT_AUTH = "auth";
    public static final String EVENT_CANCELAUTH = "cancelauth";
    public static final String EVENT_CHANGEACCOUNT = "changeaccount";
    public static final String EVENT_QUERY = "query";
    public static final String EVENT_CONFIRM_PURCHASE = "confirmpurchase";
    /**
     * @param type   事件类型
     * @param status 事件状态：QCErrorCode
     * @param params 事件传递的参数
     */
    void handleEvent(String type, int status, Map<String, String> params);
}
