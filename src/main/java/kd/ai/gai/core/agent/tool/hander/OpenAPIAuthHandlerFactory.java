/*
 * Maps each authentication type to a handler class and creates a new handler by reflection each
 * time one is asked for. runHandler chains that lookup and creation with the handler's call, so no
 * handler instance is cached or shared between calls. The four mappings are fixed in the static
 * block; an unmapped type fails with a business exception.
 */
package kd.ai.gai.core.agent.tool.hander;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpenAPIAuthHandlerFactory {

    private final static Log logger = LogFactory.getLog(OpenAPIAuthHandlerFactory.class);
    
    /**
     * Filled once in the static block and only read afterwards; a type missing here is rejected by
     * getHandler.
     */
    private final static Map<AuthType, Class<? extends IOpenAPIHandler>> openAPIHandlerTypeMap = new HashMap<>();

    static {
        openAPIHandlerTypeMap.put(AuthType.OAUTH, OAuthHandler.class);
        openAPIHandlerTypeMap.put(AuthType.SERVICE, ApiKeyHandler.class);
        openAPIHandlerTypeMap.put(AuthType.NO_AUTH, NoAuthHandler.class);
        openAPIHandlerTypeMap.put(AuthType.COSMIC_ACCESS_TOKEN, CosmicAccessTokenAuthHandler.class);
    }

    /**
     * The unchecked cast lets callers pick the handler type they expect; a wrong choice fails with
     * ClassCastException at the caller's assignment, not here.
     */
    public static <T extends IOpenAPIHandler> T getHandler(AuthType authType) {
        Class<T> handlerType = (Class<T>) openAPIHandlerTypeMap.get(authType);
        if (handlerType == null) {
            throw new KDBizException(
                new ErrorCode("gai.tool.000001", ResManager.loadKDString("实例化工具鉴权类型handler失败：%s", "OpenAPIAuthHandlerFactory_0", "ai-gai-core", authType.getType())));
        }
        try {
            // newInstance needs an accessible no-argument constructor; any reflective failure is
            // logged and rethrown with the same error code as the unmapped case.
            return handlerType.newInstance();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(
                new ErrorCode("gai.tool.000001", ResManager.loadKDString("实例化工具鉴权类型handler失败：%s", "OpenAPIAuthHandlerFactory_0", "ai-gai-core", authType.getType())));
        }
    }

    /**
     * Each call gets a fresh handler, so state left in one handler never reaches the next call.
     */
    public static Object runHandler(AuthType authType, APIParam params) {
        IOpenAPIHandler handler = OpenAPIAuthHandlerFactory.getHandler(authType);
        return handler.call(params);
    }
}
