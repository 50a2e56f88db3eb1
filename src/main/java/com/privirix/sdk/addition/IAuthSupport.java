package com.privirix.sdk.addition;

import java.util.Map;

/**
 * 授权接口
 */
public interface IAuthSupport {
    /**
     * 有交互的授权
     *
     * @param params 参数
     */
    void auth(Map<String, String> params);

    /**
     * 自动授权
     *
     * @param params 参数
     */
    void autoAuth(Map<String, String> params);

    /**
     * 取消授权
     *
     * @param params 参数
     */
    void cancelAuth(Map<String, String> params);
}
