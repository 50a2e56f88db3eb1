package com.privirix.sdk.addition;

import java.util.Map;

/**
 * 广告接口
 */
public interface IAdSupport {

    /**
     * 调用QCSdk播放广告
     *
     * @param params 参数
     */
    void showVideoAd(Map<String, String> params);
}
