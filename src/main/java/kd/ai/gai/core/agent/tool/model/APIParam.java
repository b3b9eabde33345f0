/*
 * Carries everything one API tool call needs: the call's own parameters as JSON, the
 * authentication config, the operation description, and optional timeout, tool type, request
 * headers and fixed body parameters. The constructors set only the parameters, config and
 * operation. Every other field stays null until its setter runs, so readers must treat null as
 * "not set". The object is plain mutable state; it holds JSON values by reference and copies
 * nothing.
 */
package kd.ai.gai.core.agent.tool.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class APIParam {

    /**
     * Parameter values for this call, as JSON keyed by parameter name.
     */
    private JSONObject toolParams;

    /**
     * Authentication settings that the selected handler reads.
     */
    private AuthConfig config;

    /**
     * Stays null when the two-argument constructor is used.
     */
    private OperationParam operationParam;

    // 超时时间
    private Integer timeout;

    // 工具类型
    private String toolType;

    // 请求头
    private JSONArray headers;

    // 固定请求体参数
    private JSONArray bodyCommonParams;

    public APIParam(JSONObject params, AuthConfig config){
        this.toolParams = params;
        this.config = config;
    }

    public APIParam(JSONObject params, AuthConfig config, OperationParam operationParam){
        this.toolParams = params;
        this.config = config;
        this.operationParam = operationParam;
    }

    public JSONArray getHeaders() {
        return headers;
    }

    public void setHeaders(JSONArray headers) {
        this.headers = headers;
    }

    public JSONArray getBodyCommonParams() {
        return bodyCommonParams;
    }

    public void setBodyCommonParams(JSONArray bodyCommonParams) {
        this.bodyCommonParams = bodyCommonParams;
    }

    public OperationParam getOperationParam() {
        return operationParam;
    }

    public void setOperationParam(OperationParam operationParam) {
        this.operationParam = operationParam;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * Leaves every field null, including the timeout, which is boxed for that reason.
     */
    public APIParam(){

    }

    public JSONObject getToolParams() {
        return toolParams;
    }

    public void setToolParams(JSONObject toolParams) {
        this.toolParams = toolParams;
    }

    public AuthConfig getConfig() {
        return config;
    }

    public void setConfig(AuthConfig config) {
        this.config = config;
    }

    public String getToolType() {
        return toolType;
    }

    public void setToolType(String toolType) {
        this.toolType = toolType;
    }

}
