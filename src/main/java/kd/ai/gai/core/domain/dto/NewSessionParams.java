/*
 * Request body for opening a new session through the open API. It names the assistant to talk to,
 * the client type and the callback URL, plus an optional third-party user's phone and name.
 * ApiModel and ApiParam add only parameter metadata such as required flags and examples; the class
 * itself validates and converts nothing.
 */
package kd.ai.gai.core.domain.dto;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class NewSessionParams {
    /**
     * A primitive long, so an omitted value reads as 0 rather than null, even though the
     * annotation marks it required.
     */
    @ApiParam(value = "assistantId", required = true, example = "10000")
    private long assistantId;

    @ApiParam(value = "clientType",example = "cosmicAPP")
    private String clientType;
    @ApiParam(value = "callbackUrl",
            required = true, example = "http://www.baidu.com?token=abc12ab")
    private String callbackUrl;
    /**
     * Kept as the Base64 text described in the annotation; nothing here decodes it.
     */
    @ApiParam(value = "base64Phone(third-party user phone number, e.g. " +
            "MTcyOTk5OTk5OTk=)",
            required = false, example = "MTcyOTk5OTk5OTk=")
    private String opPhone;
    @ApiParam(value = "userName(third-party user name, e.g. " +
            "Zhang San)", required = false, example = "Zhang San")
    private String opUserName;
    /**
     * Carries no ApiParam annotation, unlike the other fields.
     */
    private CallBackInfo callBackInfo;

    public long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(long assistantId) {
        this.assistantId = assistantId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public CallBackInfo getCallBackInfo() {
        return callBackInfo;
    }

    public void setCallBackInfo(CallBackInfo callBackInfo) {
        this.callBackInfo = callBackInfo;
    }

    public String getOpPhone() {
        return opPhone;
    }

    public void setOpPhone(String opPhone) {
        this.opPhone = opPhone;
    }

    public String getOpUserName() {
        return opUserName;
    }

    public void setOpUserName(String opUserName) {
        this.opUserName = opUserName;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }
}
