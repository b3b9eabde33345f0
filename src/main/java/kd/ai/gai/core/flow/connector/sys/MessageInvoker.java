/*
 * Script-callable native function, registered as sendMessage, that pushes a list of message
 * elements to the chat session the running flow belongs to. It reads the session id from the
 * script's $input attribute and looks up that session's Context in FlowCacheData. It then parses
 * the first argument as a JSON array of message elements and hands them to PushMsgService.
 */
package kd.ai.gai.core.flow.connector.sys;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.flow.application.CodeNodeApplication;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessageInvoker implements NativeFunction {

    private static final Log log = LogFactory.getLog(CodeNodeApplication.class);

    @Override
    public Object call(ScriptContext ctx, Object[] args) {

        log.info("args:{}", JSONObject.toJSONString(args));
        String messageElements = (String) args[0];
        Map<String,Object> ctxParams = (Map) ctx.getAttribute("$input");
        Context context = FlowCacheData.getContext((String) ctxParams.get("chatSessionId"));
        // When no context is cached for the session, the call returns a failure result instead of
        // throwing, so the script can check the outcome.
        if (context == null) {
            return BaseResult.fail(ResManager.loadKDString("调用sendMessage失败：上下文为空", "MessageInvoker_0", "ai-gai-core", new Object[0]));
        }
        MsgNodeMessage message = new MsgNodeMessage();
        // args[0] must be a JSON array string: for example, a two-object array gives a two-element
        // list. That same list is both pushed and returned inside the BaseResult.
        List<MsgNodeMessage.MessageElement> messageElementList = JSONObject.parseArray(messageElements, MsgNodeMessage.MessageElement.class);
        message.setElementList(messageElementList);

        // The replace-last flag is read from the freshly built message, on which only the element
        // list has been set.
        PushMsgService.pushMultiMsg(context, message.isReplaceLastMessage(), messageElementList, StrUtils.longAsString(0L));
        return new BaseResult(messageElementList);
    }

    @Override
    public String name() {
        return "sendMessage";
    }
}
