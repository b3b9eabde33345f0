/*
 * Starts a flow run for a chat session and hands it to the flow runner. After an optional license
 * check it builds the flow and fills a map with the start node's declared inputs taken from the
 * message's parameters. It also adds system entries for the user's plain text and attachment ids,
 * and stores the map as the start node's data in the session cache. It then pushes a waiting
 * notice, opens the flow trace and calls FlowNextHandler.next from the start node, returning that
 * result tagged with the trace id the tracing step stored.
 */
package kd.ai.gai.core.engine.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class StartFlowHandler implements IMessageHandler<StartFlowMessage> {

    private static final Log log = LogFactory.getLog(StartFlowHandler.class);

    @Override
    public Result process(Context context, StartFlowMessage message) {
        long flowId = 0;

        // The license is checked against the process id only when the context asks for it;
        // otherwise no check runs.
        if (Context.needCheckLicense(context)) {
            GPTLicenseHelper.checkLic("gai_process", message.getProcessId());
        }

        Flow flow = FlowCacheData.createFlow(message.getChatSessionId(), message.getProcessId());

        Start start = flow.getStart();
        // Only variables declared on the start node with a non-null value in the parameters are
        // copied, so extra parameters are dropped: with inputs a and b and parameters {a:"1",
        // c:"3"} the map holds only a="1".
        Map<String, String> initData = new HashMap<>();
        if (start.getInputVars() != null
                && !start.getInputVars().isEmpty()
                && message.getInParams() != null) {
            for (Var var : start.getInputVars()) {
                String val = message.getInParams().get(var.getName());
                if (val != null) {
                    initData.put(var.getName(), val);
                }
            }
        }

        // 将用户输入中的附件标记清除
        String plainUserInput = AnnotationService.clearTags(message.getUserInput());

        // 解析用户输入中的附件标识，获取附件的存储ID列表
        List<String> fileIdList = AnnotationService.parseCosmicFile(message.getUserInput());
        // 标识表只有存储对象的对象ID，需再获取存储对象表内部id
        List<Long> userAttachmentIdList = FileService.queryAttPkIdList(fileIdList);

        // Commons-lang join gives "" for an empty list and "7,9" for ids [7, 9].
        String userGaiAttachmentIds = StringUtils.join(fileIdList, ",");
        String userAttachmentIds = StringUtils.join(userAttachmentIdList, ",");

        // Two keys are kept because they hold different ids: the internal record ids of the
        // attachments and the storage ids parsed from the input.
        initData.put("system.user_attachments", userAttachmentIds );
        initData.put("system.user_gai_attachments_id", userGaiAttachmentIds); // 用户输入中的附件存储id

        // The message is overwritten with the tag-free text, so system.user_input below never
        // carries attachment markers; a null text is stored as an empty string.
        message.setUserInput(plainUserInput);


        if (message.getUserInput() == null) {
            initData.put("system.user_input", "");
        } else {
            initData.put("system.user_input", message.getUserInput());
        }

        // The start node's data is written before FlowNextHandler.next runs, so nodes after the
        // start can read these values from the cache.
        FlowCacheData.setFlowNodeData(context.getChatSessionId(), flow.getId(), start.getId(), initData);

        PushMsgService.pushWaiting(context, flow.getId(), null);

        TraceUtil.startFlow(context, flow, message.getProcessId());
        IAppCache appCache = EngineCache.getAppCache(context.getChatSessionId());
        // The trace id is read only after TraceUtil.startFlow, from the session cache under a key
        // built from the flow id.
        String traceId = appCache.get(TraceUtil.flowTraceKey(flow.getId()), String.class);
        Result result = FlowNextHandler.next(context, flow.getId(), start.getId());
        result.setTraceId(traceId);
        return result;
    }

}
