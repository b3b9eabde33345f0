/*
 * Turns a failure report into one user-visible message and, for a real flow, into a flow end
 * through FlowNextHandler.endFlow; FlowNextHandler.flowError is the usual caller. The handler
 * fills in whatever the report lacks: an error code derived from the text, the text taken from the
 * code, and the context read from the session cache.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.service.PushMsgService;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * A flow (or an agent turn, flowId 0) failed: the error is shown to the user and the flow ends
 * with it as its result, so callers waiting for the flow are released. A refusal of the trust
 * layer (FAKE_OK, or MESSAGE_REPLACE_OK carrying the replacement text) is shown as a normal
 * answer rather than an error.
 */
public class FlowErrorHandler implements IMessageHandler<FlowErrorMessage> {

    private static final Log log = LogFactory.getLog(FlowErrorHandler.class);

    @Override
    public Result process(Context context, FlowErrorMessage message) {
        // Example: no code and msg "timeout" give flowRunError("timeout"), while a code with an
        // empty msg shows the code's own message. A non-empty message text always replaces the
        // code's message.
        ErrorCode errorCode = message.getErrorCode() != null ? message.getErrorCode()
                : Errors.flowRunError(StringUtils.defaultString(message.getMsg()));
        String text = StringUtils.isNotEmpty(message.getMsg()) ? message.getMsg() : errorCode.getMessage();
        ErrorCode shown = new ErrorCode(errorCode.getCode(), text);
        log.error("flow {} node {} failed: {} {}", message.getFlowId(), message.getNodeId(), shown.getCode(), text);

        // Callers may send no context; in that case it is read from the session cache.
        if (context == null && message.getChatSessionId() != null) {
            context = FlowCacheData.getContext(message.getChatSessionId());
        }
        // Without a context nothing is shown and the flow is not ended; only the error result is
        // returned.
        if (context == null) {
            log.error("no context for chat session {}, the error is not shown", message.getChatSessionId());
            return new Result(shown);
        }

        if (Errors.FAKE_OK.getCode().equals(shown.getCode()) || Errors.MESSAGE_REPLACE_OK.getCode().equals(shown.getCode())) {
            PushMsgService.pushFakeOk(context, shown.getCode(), text);
        } else {
            PushMsgService.pushErrMsg(context, shown.getCode(), text);
        }

        long flowId = message.getFlowId();
        Result result;
        // A flowId of 0 means there is no flow instance to end, so only the waiting indicator is
        // closed.
        if (flowId != 0) {
            result = FlowNextHandler.endFlow(context, flowId, true, shown);
        } else {
            PushMsgService.pushWaitingDone(context);
            result = new Result(shown);
            result.setStatus(Result.Status.END);
        }
        // Whatever endFlow returned, the result carries the shown code together with its text.
        result.setErrorCode(shown);
        return result;
    }
}
