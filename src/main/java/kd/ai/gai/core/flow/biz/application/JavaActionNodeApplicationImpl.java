/*
 * Runs a flow node that invokes a Java action in one of three ways: an in-process
 * SysOperateHandler operation, a server action dispatched to the app's IGPTService, or a client
 * operation. For client operations, a returned actionresult is stored in the assistant page cache
 * together with a forward message that holds a resume point. A forward is then pushed and the
 * execution waits for the callback. In every branch the result map becomes the node output, and
 * setOutputParams also stores the whole map under _origin_output.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.handler.SysOperateHandler;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.OperationType;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class JavaActionNodeApplicationImpl extends AbstractNodeApplication<JavaPluginAction> {

    private static final Log log = LogFactory.getLog(JavaActionNodeApplicationImpl.class);

    public JavaActionNodeApplicationImpl(Context context, Flow flow, JavaPluginAction action) {

        super(context, flow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        JavaActionMessage message = buildJavaActionMessage(context, gaiFlow, action, e);
        getLog(e).logInput("message", message);

        // System operations are detected first, regardless of the configured operation type.
        if (isSysOperation(message)) {
            Map<String, String> bizResult = callSysOperation(message);
            setOutputParams(e, bizResult);
            return;
        }

        if (message.isFrontOperation()) {
            // Client operations are refused inside a parallel block node.
            if (action.isBlockInnerNode() && gaiFlow.findActionById(action.getBlockNodeId()).isParallelBlockNode()) {
                throw new KDBizException(Errors.notSupportActionType(ResManager
                        .loadKDString("批处理模式不支持前端操作IGPTFormAction", "JavaActionNodeApplicationImpl_0", "ai-gai-core", new Object[0])));
            }
            // pageId 为空时使用根页面ID
            String bizPageIdOrRootPageId = message.getPageId() == null ? context.getRootPageId() : message.getPageId();
            bizPageIdOrRootPageId = bizPageIdOrRootPageId == null ? "" : bizPageIdOrRootPageId;
            Map<String, String> bizResult = callAction(context, message.getAppId(), message.getClassName(),
                    new Object[] { bizPageIdOrRootPageId, message.getActionName(), message.getParams() });

            // 监听前端响应值
            String actionResultStr = bizResult.get("actionresult");
            // A missing actionresult only logs a warning. The same applies when there is no
            // assistant page id: outputs are then set without waiting for a callback.
            if (StringUtils.isEmpty(actionResultStr)) {
                log.warn("前端业务操作没有返回actionresult。 {}", JSONObject.toJSONString(message));
            } else if (context.getAssistantPageId() != null) {
                PageCache pageCache = new PageCache(context.getAssistantPageId());
                // The action result is cached under a key built from the session id, and the
                // forward message under a key built from its callback id. The pushed forward
                // carries only these two keys.
                String actionKey = "action_result_" + context.getChatSessionId();
                pageCache.put(actionKey, actionResultStr);

                ForwardMessage forwardMessage = new ForwardMessage();
                forwardMessage.setChatSessionId(message.getChatSessionId());
                forwardMessage.setFlowId(message.getFlowId());
                forwardMessage.setNodeId(message.getNodeId());
                forwardMessage.setResumePoint(e.createResumePoint());
                String forwardMessageKey = "forwardMessage_" + forwardMessage.getResumePoint().getCallBackInfo().getCallBackId();
                pageCache.put(forwardMessageKey, JSONObject.toJSONString(forwardMessage));
                FlowMessageSystem.getFlowMessagePusher(this).
                        pushForward(context, ForwardType.javaAction, actionKey, forwardMessageKey);
                // 等待结果
                e.awaitCallBack(forwardMessage.getResumePoint().getCallBackInfo().getCallBackId(),
                        GaiParamConfigService.getFlowAwaitCallbackTimeout());
            }
            setOutputParams(e, bizResult);
        } else {
            Map<String, String> bizResult = callAction(context, message.getAppId(), message.getClassName(),
                    new Object[] { message.getActionName(), message.getParams() });
            setOutputParams(e, bizResult);
            // Only server actions rename the action to the node definition's title.
            action.setName(e.getDefine().getTitle());
        }
    }

    @Override
    protected void setOutputParams(Execution e, Map<String, ?> outputData) {
        super.setOutputParams(e, outputData);
        // Besides the normal outputs, the entire result map is stored unchanged as the output
        // param "_origin_output".
        getParamManager().setParamValue(e, action.getId(), "_origin_output", ParamDirection.OUTPUT,
                outputData);
    }

    public Map<String, String> callSysOperation(JavaActionMessage message) {
        SysOperateHandler sysOperateHandler = new SysOperateHandler();
        return sysOperateHandler.invokeAction(message.getActionName(), message.getParams());
    }

    private boolean isSysOperation(JavaActionMessage message) {
        // The class name is trimmed before it is compared with SysOperateHandler's fully qualified
        // name.
        return message.getClassName().trim().equals(SysOperateHandler.class.getName());
    }

    public Map<String, String> callAction(Context context, String appId, String className, Object[] bizParams) {
        // Restores the request context cached for the chat session before dispatching.
        FlowCacheData.restoreRequestContext(context.getChatSessionId());
        // Calls IGPTService.invokeGptAction in the target app, passing the class name,
        // "invokeAction" and the business params.
        Object ret = DispatchServiceHelper.invokeBOSService(appId, "IGPTService", "invokeGptAction",
                new Object[] {  className, "invokeAction", bizParams });
        // Any Map is accepted with an unchecked cast, so its values are not verified to be
        // strings. Any other return value is logged and replaced by an empty map.
        if (ret instanceof Map) {
            return (Map<String, String>) ret;
        }
        log.error("{} : {} 调用返回类型不是Map<String,String>, 返回值: {} ", appId, className, ret);
        return Collections.emptyMap();
    }

    public JavaActionMessage buildJavaActionMessage(Context context, Flow flow, JavaPluginAction action,
            Execution e) {
        JavaActionMessage message = new JavaActionMessage();
        message.setChatSessionId(context.getChatSessionId());
        // 传入页面ID
        message.setPageId(context.getBizPageId());
        message.setFlowId(flow.getId());
        message.setNodeId(action.getId());
        message.setAppId(action.getAppId());
        message.setClassName(action.getServiceName());
        message.setActionName(action.getAction());
        // The operation type is stored as a numeric string; only OperationType.Client marks a
        // front operation.
        OperationType operationType = OperationType.valueOf(Integer.parseInt(action.getOperationType()));
        message.setFrontOperation(operationType == OperationType.Client);
        message.setParams(toStringMap(getInputParamMap(e)));
        return message;
    }

    @Override
    protected Map<String, Object> getInputParamMap(Execution e) {
        Map<String, Object> mapParams = super.getInputParamMap(e);
        //添加页面信息
        mapParams.put("PAGE_ID", context.getBizPageId());
        mapParams.put("ROOT_PAGE_ID", context.getRootPageId());
        return mapParams;
    }

}
