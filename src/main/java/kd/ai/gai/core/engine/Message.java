/*
 * Serializable base bean holding only a chat session id, with a default constructor and a plain
 * accessor pair for subclasses to extend.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;

/**
 * Base of every request message run through HandlerFactory.runHandler. It carries only the chat
 * session the request belongs to; each subclass adds the data its handler needs. Subclasses are
 * stored in caches as JSON (gson or fastjson), so they keep a no-arg constructor and plain bean
 * accessors.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; nothing here checks or fills it.
     */
    private String chatSessionId;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }
}
