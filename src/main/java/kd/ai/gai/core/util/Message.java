/*
 * A serializable bean for one piece of a streamed reply. The four-argument constructor fills the
 * streaming fields, while config is only ever set through its setter and otherwise stays null.
 */
package kd.ai.gai.core.util;

import java.io.Serializable;

/**
 * 推送给用户的一段流式消息：内容、是否思考内容、批次序号、是否最后一段，以及保存消息时的配置（JSON）。
 */
public class Message implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String content;
    private boolean think;
    private int index;
    private boolean end;
    private String config;

    /**
     * The empty constructor lets code create a message first and fill every field, config
     * included, through the setters.
     */
    public Message() {
    }

    public Message(String content, boolean think, int index, boolean end) {
        this.content = content;
        this.think = think;
        this.index = index;
        this.end = end;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isThink() {
        return think;
    }

    public void setThink(boolean think) {
        this.think = think;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
