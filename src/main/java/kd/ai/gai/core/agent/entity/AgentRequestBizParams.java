/*
 * Plain serializable holder with a no-argument constructor and getter/setter pairs, so a JSON
 * binder or Java serialization can fill it. Nothing here validates the values.
 */
package kd.ai.gai.core.agent.entity;

import java.io.Serializable;

/**
 * 客户端转发的一条日志：级别（ERROR、WARN、INFO、DEBUG）、内容与请求标识。
 */
public class AgentRequestBizParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Free text: no check ties it to the four listed levels, so any casing or value passes
     * through.
     */
    private String level;

    private String msg;

    private String requestId;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
