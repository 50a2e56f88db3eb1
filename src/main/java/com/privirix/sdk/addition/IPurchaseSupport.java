package com.privirix.sdk.addition;

import java.util.Map;

/**
 * 购买接口
 */
public interface IPurchaseSupport {

    /**
     * 发起购买
     *
     * @param params 参数
     */
    void purchase(Map<String, String> params);
}
