package com.privirix.sdk.addition;

import java.util.Map;

/**
 * 数据分析接口
 */
public interface IDataAnalyzeSupport {

    /**
     * 记录事件
     *
     * @param params 参数, eventID 为事件名
     */
    void recordEvent(Map<String, String> params);
}
