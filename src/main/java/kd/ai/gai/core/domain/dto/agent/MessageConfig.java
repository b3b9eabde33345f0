/*
 * Holds flags for a message and renders them as JSON through toString.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

/**
 * 消息配置：随消息推送给前端并保存到消息记录。askUser 表示这是一条追问消息。
 * toString gives the JSON text that is stored.
 */
public class MessageConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean askUser;

    public MessageConfig() {
    }

    public Boolean getAskUser() {
        return askUser;
    }

    public void setAskUser(Boolean askUser) {
        this.askUser = askUser;
    }

    /**
     * Uses fastjson's default settings, which leave out null fields: an unset askUser gives {} and
     * setAskUser(true) gives {"askUser":true}.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
