package kd.ai.gai.core.flow.chat;

enum MessageType {
    /**
     * This is the only type that needs the gate's permit to be sent.
     */
    ASK_USER, //追问
    NORMAL,
    LLM_STREAM //大模型的流式
}
