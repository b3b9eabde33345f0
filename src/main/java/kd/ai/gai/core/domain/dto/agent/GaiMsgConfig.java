/*
 * Holds the per-message push switch that is read from message content.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 消息内容里携带的消息配置：needPushMsg 为 false 时该消息不推送给前端。
 */
public class GaiMsgConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to TRUE, so a message is pushed unless the flag is explicitly set to false.
     */
    private Boolean needPushMsg = Boolean.TRUE;

    public GaiMsgConfig() {
    }

    public Boolean getNeedPushMsg() {
        return needPushMsg;
    }

    public void setNeedPushMsg(Boolean needPushMsg) {
        this.needPushMsg = needPushMsg;
    }
}
