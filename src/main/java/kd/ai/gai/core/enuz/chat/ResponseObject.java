/*
 * Maps the asynchronous and synchronous response kinds to their object strings, which getValue()
 * returns unchanged.
 */
package kd.ai.gai.core.enuz.chat;

public enum  ResponseObject {

    ASYNC("chat.completion.chunk"),
    SYNC("chat.completion");

    private final String value;

    public String getValue() {
        return value;
    }

    ResponseObject(String value) {
        this.value = value;
    }
}
