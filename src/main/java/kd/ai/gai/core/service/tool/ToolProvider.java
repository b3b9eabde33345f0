package kd.ai.gai.core.service.tool;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolOperation;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.flow.misc.Pair;

/**
 * @description 工具提供者
 */
public interface ToolProvider {

    /**
     * 获取工具定义
     * @param toolId
     * @return
     */
    Pair<ToolDefinition, List<ToolOperation>> getTool(Long toolId);

    /**
     * 获取工具定义和工具操作
     * @param toolId
     * @param operationId
     * @return
     */
    Pair<ToolDefinition, ToolOperation> getToolOperation(Long toolId, String operationId);

    /**
     * 执行工具
     * @param toolId
     * @param operationId
     * @param inputValues
     * @param chatSessionId
     * @return
     */
    BaseResult executeTool(Long toolId, String operationId, Map<String, String> inputValues, String chatSessionId);
}
