/*
 * Describes where a request comes from: the source application, the source type, the business
 * document number and a trace id that links the conversation to that document. There is no
 * constructor with arguments, so every field starts null until its setter is called.
 */
package kd.ai.gai.core.domain.vo;

public class GaiSourceReq {
    /**
     * 来源应用
     */
    private String sourceApp;
    /**
     * 来源类型
     */
    private String sourceType;
    /**
     * 来源单据编码
     */
    private String bizNumber;
    /**
     * 对话跟踪ID（来源单据跟踪ID）
     */
    private String gaiTraceId;

    public String getSourceApp() {
        return sourceApp;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public String getGaiTraceId() {
        return gaiTraceId;
    }

    public void setGaiTraceId(String gaiTraceId) {
        this.gaiTraceId = gaiTraceId;
    }
}
