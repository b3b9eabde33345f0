/*
 * Routes a message to the cluster node that owns an SSE session. The owning node calls
 * setSessionInstanceId to record its instance id in FlowCacheData under "INST-" plus the session
 * id; removeSessionInstanceId clears that record, and isCurrentNodeMessage compares it with this
 * node's id. forwardMessage needs the record to exist. It finds the node's ServiceInfo by instance
 * id, builds an HTTP base URI from the node's host, web port and context path, and posts a JSON
 * body with sessionId, message and traceId to the DirectPushService endpoint through SSEClient.
 * The first error, or a reply whose errorCode is not "0", is thrown to the caller.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.httpsse.client.SSEClient;
import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.service.ServiceInfoRepo;
import kd.ai.httpsse.service.rx.SSESubscriber;
import kd.ai.httpsse.utils.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.ServiceInfoManger;
import kd.bos.util.SystemProperties;

/**
 * 前向消息服务工具
 */
public class ForwardMessageService {

    /**
     * Class name and app id used to look up the SSE endpoint of the receiving push service in
     * ServiceInfoRepo.
     */
    private final static String FORWARD_SERVICE_CLAZZ = "kd.ai.gai.sse.chatservice.DirectPushService";
    private final static String GAI_APP_ID = "gai";
    /**
     * FlowCacheData region that holds the session-to-instance records.
     */
    private final static String APP_KEY = "push-msg";

    /**
     * Value of the reply's errorCode that marks a successful push, compared as the string "0".
     */
    private final static int SUCCESS = 0;

    public static void forwardMessage(String sessionId, String message) {
        // lookupServiceNode already throws when no instance id is cached. A null result here means
        // the id is cached but no registered service carries it.
        ServiceInfo serviceInfo = lookupServiceNode(sessionId);
        if (serviceInfo == null) {
            throw new KDBizException(new ErrorCode("gai.msg-svc.0001", ResManager
                .loadKDString("SessionID不存在对应的节点信息", "ForwardMessageService_0", "ai-gai-core")));
        }
        String globalSessionId = RequestContext.get().getGlobalSessionId();
        SSEClient client = new SSEClient(getMServiceUri(serviceInfo), globalSessionId);
        SSEServiceInfo svcInfo =
            ServiceInfoRepo.current().getServiceInfo(FORWARD_SERVICE_CLAZZ, GAI_APP_ID);
        Map<String, String> postMessageMap = new HashMap<>();
        postMessageMap.put("sessionId", sessionId);
        postMessageMap.put("message", message);
        postMessageMap.put("traceId", RequestContext.get().getTraceId());
        // The callbacks only append to these lists. The lists are checked after post returns, so
        // only callbacks made by that point are seen.
        List<String> messages = new ArrayList<>(1);
        List<Throwable> errors = new ArrayList<>(1);
        client.post(svcInfo, JSON.toJSONString(postMessageMap), true, new SSESubscriber<String>() {

            @Override
            public void onNext(String msg) {
                messages.add(msg);
            }

            public void onError(Throwable ex) {
                errors.add(ex);
            }

            public void onComplete() {

            }
        });
        // Only the first error is rethrown, wrapped in RuntimeException; any later errors are
        // dropped.
        if (!errors.isEmpty()) {
            throw new RuntimeException(errors.get(0));
        }
        // Only the first reply is inspected, and receiving no reply counts as success. A reply
        // without errorCode also fails, because "0".equals(null) is false. Example:
        // {"errorCode":"0"} passes, while {"errorCode":"7","errorMessage":"busy"} throws
        // KDBizException with code 7.
        if (!messages.isEmpty()) {
            Map<String, String> messageObj = JSON.parseObject(messages.get(0), Map.class);
            String errorCode = messageObj.get("errorCode");
            if (!String.valueOf(SUCCESS).equals(errorCode)) {
                throw new KDBizException(new ErrorCode(errorCode, messageObj.get("errorMessage")));
            }
        }
    }

    /**
     * 从节点信息上获取HTTP URI路径
     *
     * @param serviceInfo
     * @return
     */
    private static URI getMServiceUri(ServiceInfo serviceInfo) {
        String targetHost = serviceInfo.getHostIp();
        String targetPort = serviceInfo.getWebPort();

        if (StringUtils.isEmpty(targetHost) || StringUtils
            .isEmpty(targetPort)) {
            throw new RuntimeException("Invalid node configuration: host or port is empty");
        }
        String contextPath = SystemProperties.getWithEnv("JETTY_CONTEXT", "/ierp");
        contextPath = contextPath.trim();
        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }
        return URI.create("http://" + targetHost + ":" + targetPort + contextPath);
    }

    /**
     * 判断SessionID是否属于当前实例，通过实例ID校验判断
     *
     * @param sessionId
     * @return
     */
    public static boolean isCurrentNodeMessage(String sessionId) {

        String currentInstanceId = Instance.getInstanceId();

        if (StringUtils.isEmpty(currentInstanceId)) {
            throw new KDBizException(new ErrorCode("gai.msg-svc.0002",
                ResManager.loadKDString("当前实例ID为空", "ForwardMessageService_1", "ai-gai-core")));
        }

        String sessionInstanceId = getSessionInstanceId(sessionId);

        // 如果SessionID对应的实例ID为空，则判定为当前实例即可
        if (StringUtils.isEmpty(sessionInstanceId)) {
            return true;
        }

        // A session recorded by another instance returns false, which tells the caller to route it
        // through forwardMessage.
        return currentInstanceId.equals(sessionInstanceId);
    }

    public static ServiceInfo lookupServiceNode(String sessionId) {
        String instanceId = getSessionInstanceId(sessionId);
        if (StringUtils.isEmpty(instanceId)) {
            // Other nodes can reach a session only after its owner has called
            // setSessionInstanceId; until then this lookup throws.
            throw new KDBizException(new ErrorCode("gai.msg-svc.0003", String
                .format(ResManager.loadKDString("SessionId:%s对应的实例ID为空", "ForwardMessageService_2", "ai-gai-core"),
                    sessionId)));
        }
        ServiceInfoManger smgr = ServiceInfoManger.getInstance();
        List<ServiceInfo> serviceInfoList = smgr.getServiceList();
        // Linear scan of the registered services; the first one with an equal instance id is
        // returned.
        for (ServiceInfo serviceInfo : serviceInfoList) {
            if (instanceId.equals(serviceInfo.getInstanceId())) {
                return serviceInfo;
            }
        }
        return null;
    }

    /**
     * 设置SessionId对应的实例ID
     *
     * @param sessionId
     */
    public static void setSessionInstanceId(String sessionId) {
        String key = buildKey(sessionId);
        if (StringUtils.isEmpty(Instance.getInstanceId())) {
            throw new KDBizException(new ErrorCode("gai.msg-svc.0002",
                ResManager.loadKDString("当前实例ID为空", "ForwardMessageService_1", "ai-gai-core")));
        }
        // Stores the current node's instance id as the owner of this session, after checking above
        // that the id is not empty.
        FlowCacheData.putCache(APP_KEY, key, Instance.getInstanceId());
    }

    /**
     * 获取SessionID对应的实例ID
     *
     * @param sessionId
     * @return
     */
    public static String getSessionInstanceId(String sessionId) {
        String key = buildKey(sessionId);
        return FlowCacheData.getCache(APP_KEY, key);
    }

    /**
     * 构建KEY，在SessionID前加一个前缀
     *
     * @param sessionId sessionID
     * @return Cache缓存key
     */
    private static String buildKey(String sessionId) {
        return "INST-" + sessionId;
    }

    /**
     * 删除SessionID对应的实例ID缓存
     *
     * @param sessionId
     */
    public static void removeSessionInstanceId(String sessionId) {
        String key = buildKey(sessionId);
        FlowCacheData.clearCache(APP_KEY, key);
    }

}
