// Stand-in for the host platform class kd.bos.dataentity.message.PushMessage: a message pushed to
// the client: range, receiver (e.g. the root page id) and content.
package kd.bos.dataentity.message;

import java.io.Serializable;

public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final PushMessageRange range;
    private final String receiver;
    private final String content;

    public PushMessage(PushMessageRange range, String receiver, String content) {
        this.range = range;
        this.receiver = receiver;
        this.content = content;
    }

    public PushMessageRange getRange() {
        return range;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getContent() {
        return content;
    }
}
