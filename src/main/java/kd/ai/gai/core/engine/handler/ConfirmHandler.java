/*
 * Registers a handler and callback for confirm messages: process returns null without acting and
 * callback does nothing with the message it receives.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ConfirmCallbackMessage;
import kd.ai.gai.core.engine.message.ConfirmMessage;

public class ConfirmHandler implements IMessageHandler<ConfirmMessage>, IActionCallBack<ConfirmCallbackMessage> {

    @Override
    public Result process(Context context, ConfirmMessage msg) {
        return null;
    }

    @Override
    public void callback(ConfirmCallbackMessage confirmCallbackMessage) {

    }

}
