/*
 * Holds the outcome of a tool, prompt or flow call: error code, message, status flag, payload and
 * the tool type that produced it. A new instance starts as a success because of its field
 * defaults, and fail builds the failure form by overwriting all three defaults. Callers read
 * status or errCode to tell the two apart. getDataAsJSONObject lets readers treat the payload as
 * one JSON object whatever shape it was stored in.
 */
package kd.ai.gai.core.trace.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Map;

/**
 * 工具、提示词与流程调用的统一结果：错误码、错误信息、状态、数据以及产生结果的工具类型。
 * 成功时错误码为 SUCCESS（与引擎的 OK 错误码相同）、信息为 SUCCESS_MSG、状态为 true。
 */
public class BaseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 与引擎 Errors.OK 的错误码相同。
     */
    public static final String SUCCESS = "0";

    public static final String FAILED = "-1";

    public static final String SUCCESS_MSG = "success";

    /**
     * The three defaults below are what make a plainly constructed result a success, so fail must
     * reset every one of them.
     */
    private String errCode = SUCCESS;

    private String errMsg = SUCCESS_MSG;

    private Boolean status = Boolean.TRUE;

    private Object data;

    private String toolType;

    /**
     * 成功结果，没有数据。
     */
    public BaseResult() {
    }

    /**
     * 成功结果，带数据。
     */
    public BaseResult(Object data) {
        this.data = data;
    }

    /**
     * 失败结果，没有错误信息。
     */
    public static BaseResult fail() {
        // The message stays null here, because fail(String) stores whatever it is given, including
        // null.
        return fail(null);
    }

    /**
     * 失败结果：错误码 FAILED，状态 false，数据为空。
     */
    public static BaseResult fail(String errMsg) {
        BaseResult result = new BaseResult();
        result.setErrCode(FAILED);
        result.setErrMsg(errMsg);
        result.setStatus(Boolean.FALSE);
        return result;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * 数据的 JSON 对象形式：JSONObject 原样返回；Map 与 Java 对象转换为 JSONObject；
     * 文本按 JSON 对象解析。数据为空、是数组或不是 JSON 对象文本时返回 null。
     */
    @SuppressWarnings("unchecked")
    @JSONField(serialize = false, deserialize = false)
    public JSONObject getDataAsJSONObject() {
        if (data == null) {
            return null;
        }
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        // An unchecked cast that assumes string keys; the map is handed to the JSONObject
        // constructor without being parsed.
        if (data instanceof Map) {
            return new JSONObject((Map<String, Object>) data);
        }
        if (data instanceof CharSequence) {
            String text = data.toString().trim();
            // Only the first character after trimming is checked, so arrays such as "[1,2]" and
            // plain text return null without a parse. Text like "{bad" still reaches the parser,
            // and its exception becomes null.
            if (!text.startsWith("{")) {
                return null;
            }
            try {
                return JSONObject.parseObject(text);
            } catch (RuntimeException e) {
                return null;
            }
        }
        // fastjson converts any other object; beans become a JSONObject, while lists, arrays and
        // simple values convert to something else and so give null.
        Object json = JSON.toJSON(data);
        return json instanceof JSONObject ? (JSONObject) json : null;
    }

    public String getToolType() {
        return toolType;
    }

    public void setToolType(String toolType) {
        this.toolType = toolType;
    }
}
