/*
 * Generic one-method contract: an implementation receives a message of its ActionCallbackMessage
 * subtype and returns nothing.
 */
package kd.ai.gai.core.engine;

/**
 * Receiver of one callback message type, registered in HandlerFactory. Callbacks come back from
 * asynchronous work (model answers, user replies, front-end actions); the message itself carries
 * the chat session, flow and node it belongs to.
 */
public interface IActionCallBack<T extends ActionCallbackMessage> {

    void callback(T message);
}
