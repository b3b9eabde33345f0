/*
 * Wraps one client action as a ResultActionType plus an untyped payload; the real class of the
 * payload goes with the type, so code that reads data must know what to expect from the type.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

import kd.ai.gai.core.enuz.ResultActionType;

/**
 * 推送给前端的一个动作：动作类型与其数据，序列化为 {"type":..,"data":..}。
 */
public class ActionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private ResultActionType type;
    /**
     * The payload is declared as Object, so the field itself carries no payload type.
     */
    private Object data;

    public ActionVO() {
    }

    public ActionVO(ResultActionType type, Object data) {
        this.type = type;
        this.data = data;
    }

    public ResultActionType getType() {
        return type;
    }

    public void setType(ResultActionType type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
