/*
 * Carries what a message node sends to the client: a list of typed elements, the flow id, and two
 * flags for replacing or merging with the last message. The nested MessageElement type is also
 * used by AskUserMessage for its element list.
 */
package kd.ai.gai.core.engine.message;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.engine.Message;

public class MsgNodeMessage extends Message {
    private List<MessageElement> elementList;

    /**
     * Both flags default to false and are independent. Nothing here stops both being true at once.
     */
    private boolean replaceLastMessage;
    private boolean mergeLastMessage;

    private long flowId;

    //发给客户端的消息体
    public static class MessageElement implements Serializable {
        /**
         * Both type and value are free strings with no checks. The element implements
         * Serializable, so its instances can be serialized on their own.
         */
        private String type;
        private String value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }


    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public boolean isReplaceLastMessage() {
        return replaceLastMessage;
    }

    public void setReplaceLastMessage(boolean replaceLastMessage) {
        this.replaceLastMessage = replaceLastMessage;
    }

    public boolean isMergeLastMessage() {
        return mergeLastMessage;
    }

    public void setMergeLastMessage(boolean mergeLastMessage) {
        this.mergeLastMessage = mergeLastMessage;
    }

    public List<MessageElement> getElementList() {
        return elementList;
    }

    public void setElementList(List<MessageElement> elementList) {
        this.elementList = elementList;
    }
}
