package kd.ai.gai.core.engine;

/**
 * Handler of one request message type, registered in HandlerFactory. A new instance is made for
 * every call, so implementations keep no state between calls.
 */
public interface IMessageHandler<T extends Message> {

    /**
     * Runs the request in the given chat context. The result carries the error code, data for
     * synchronous callers and, for work that completes later, the task id with callback set.
     */
    Result process(Context context, T message);
}
