/*
 * Flattens an engine Result into the plain map a microservice caller receives, using the four
 * public key constants as its keys.
 */
package kd.ai.gai.core.api.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Result;
import kd.bos.exception.ErrorCode;

/**
 * 微服务调用结果的组装：把引擎的 Result 转为 {requestId, errCode, errMsg, data} 交给调用方。
 */
public class MserviceResultHelper {

    public static final String REQUEST_ID = "requestId";
    public static final String ERR_CODE = "errCode";
    public static final String ERR_MSG = "errMsg";
    public static final String DATA = "data";

    private MserviceResultHelper() {
    }

    /**
     * errCode and errMsg come from the result's error code (null when it has none); data is the
     * result's data map as it is. A null result gives only the request id.
     */
    public static Map<String, Object> build(String requestId, Result result) {
        // HashMap keeps null values, so errCode, errMsg and data are present with null when the
        // result lacks them. A null result leaves these three keys out entirely.
        Map<String, Object> map = new HashMap<>(8);
        map.put(REQUEST_ID, requestId);
        if (result == null) {
            return map;
        }
        ErrorCode errorCode = result.getErrorCode();
        map.put(ERR_CODE, errorCode == null ? null : errorCode.getCode());
        map.put(ERR_MSG, errorCode == null ? null : errorCode.getMessage());
        map.put(DATA, result.getData());
        return map;
    }
}
