/*
 * Stores one past exchange as the user text, the assistant text and a time string, and is
 * Serializable with a fixed serialVersionUID.
 */
package kd.ai.gai.core.domain.llm.base;

import java.io.Serializable;

/**
 * 一轮对话历史：用户内容、助手内容及时间。An entry may carry only one side (the other empty).
 */
public class UserHistoryMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String user;
    private String assistant;
    /**
     * The time is kept as a plain String, and no format is parsed or checked here, so sorting
     * entries by it works only as well as the format the writer chose.
     */
    private String time;

    public UserHistoryMessage() {
    }

    public UserHistoryMessage(String user, String assistant, String time) {
        this.user = user;
        this.assistant = assistant;
        this.time = time;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
