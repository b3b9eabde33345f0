/*
 * Keeps one handler per tool type in a concurrent map, seeded by the static initializer with four
 * built-in handlers. Lookups go through getHandler, which throws a localized business exception
 * when no handler is registered for the requested type.
 */
package kd.ai.gai.core.service.tool.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class ToolRegistry {
    private static final Map<ToolConstant.ToolType, ToolTypeHandler> handlers = new ConcurrentHashMap<>();

    static {
        register(new CosmicActionToolHandler());
        register(new RestfulApiToolHandler());
        register(new McpToolHandler());
        register(new OpenApiToolHandler());
    }

    public static void register(ToolTypeHandler handler) {
        // The handler's own reported type is the key, so registering a second handler for the same
        // type replaces the first.
        handlers.put(handler.getSupportedType(), handler);
    }

    public static ToolTypeHandler getHandler(ToolConstant.ToolType type) {
        ToolTypeHandler handler = handlers.get(type);
        if (handler == null) {
            throw new KDBizException(ResManager.loadKDString("未找到类型为 %1$s 的处理器", "ToolRegistry_0", "ai-gai-core", type.getTypeName()));
        }
        return handler;
    }
}
