/*
 * Resolves stored tool definitions into operations and runs them through a handler chosen by the
 * definition's type. getTool and getToolOperation both load the definition through ToolClient and
 * return null when none exists. executeTool builds on getToolOperation: it packs the definition,
 * the operation, the session id and the raw input values into a ToolExecutionRequest and hands it
 * to that type's handler. No state is kept between calls.
 */
package kd.ai.gai.core.service.tool;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolExecutionRequest;
import kd.ai.gai.core.domain.dto.tool.ToolOperation;
import kd.ai.gai.core.service.tool.client.ToolClient;
import kd.ai.gai.core.service.tool.handler.ToolRegistry;
import kd.ai.gai.core.service.tool.handler.ToolTypeHandler;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.flow.misc.Pair;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolProviderImpl implements ToolProvider {

    private static final Logger logger = LoggerFactory.getLogger(ToolProviderImpl.class);

    public ToolProviderImpl() {
    }

    @Override
    public Pair<ToolDefinition, List<ToolOperation>> getTool(Long toolId) {

        Optional<ToolDefinition> optional = ToolClient.queryToolDefinition(toolId);
        if (!optional.isPresent()) {
            // An unknown toolId is reported by returning null, not by throwing.
            return null;
        }
        ToolDefinition toolDefinition = optional.get();

        // The handler registered for this type parses the definition into all of its operations.
        ToolTypeHandler handler = ToolRegistry.getHandler(toolDefinition.getType());

        // 获取所有的可用工具
        List<ToolOperation> operations = handler.parse(toolDefinition);

        return new Pair<>(toolDefinition, operations);
    }

    @Override
    public Pair<ToolDefinition, ToolOperation> getToolOperation(Long toolId, String operationId) {

        Optional<ToolDefinition> optional = ToolClient.queryToolDefinition(toolId);
        if (!optional.isPresent()) {
            return null;
        }
        ToolDefinition toolDefinition = optional.get();

        // cosmic action 类型未传 operationId 时, 使用 toolId 作为 operationId
        if (toolDefinition.getType() == ToolConstant.ToolType.COSMIC_ACTION && operationId == null) {
            // A cosmic action tool with no operationId is looked up by its own id; for example,
            // toolId 42 gives operationId "42".
            operationId = toolId.toString();
        }

        ToolTypeHandler handler = ToolRegistry.getHandler(toolDefinition.getType());

        // 按 operationId 解析出对应的工具操作
        ToolOperation operation = handler.parse(toolDefinition, operationId);
        // A missing or disabled operation throws, unlike a missing definition, which returns null.
        if (operation == null || !operation.isEnable()) {
            String message = ResManager.loadKDString("没有找到对应的API信息，ID不存在或未启用。", "ToolProviderImpl_0", "ai-gai-core");
            throw new KDBizException(message);
        }

        return new Pair<>(toolDefinition, operation);
    }

    @Override
    public BaseResult executeTool(Long toolId, String operationId, Map<String, String> inputValues,
        String chatSessionId) {
        Pair<ToolDefinition, ToolOperation> pair = getToolOperation(toolId, operationId);
        // Null here can only mean the definition was not found, since a missing or disabled
        // operation has already thrown.
        if (pair == null) {
            return BaseResult.fail(
                ResManager.loadKDString("toolParams参数错误，不能为空", "ToolProviderImpl_1", "ai-gai-core"));
        }
        ToolDefinition toolDefinition = pair.getA();
        ToolOperation operation = pair.getB();

        ToolTypeHandler handler = ToolRegistry.getHandler(toolDefinition.getType());

        ToolExecutionRequest request = new ToolExecutionRequest();
        request.setDefinition(toolDefinition);
        request.setOperation(operation);
        request.setSessionId(chatSessionId);
        // 记录原始请求参数
        request.setInputValues(inputValues);

        // 执行工具
        logger.info("请求参数:{}", request);
        // Before the handler's result is returned, it has the tool type's code set on it.
        BaseResult result = handler.exec(request);

        // 设置结果信息
        result.setToolType(toolDefinition.getType().getType());
        return result;
    }
}
