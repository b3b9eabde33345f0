/*
 * Empty Serializable base that holds no data and serves as a shared parent type for event
 * parameters.
 */
package kd.ai.gai.core.domain.op;

import java.io.Serializable;

/**
 * 埋点事件参数的基类。
 */
public class EventParams implements Serializable {

    private static final long serialVersionUID = 1L;

    public EventParams() {
    }
}
