/*
 * Contract every tool-type handler implements: it reports the type it serves, which the registry
 * uses as its key, fills parameter JSON from parameter rows, parses a definition into all
 * operations or one by id, and executes a request.
 */
package kd.ai.gai.core.service.tool.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolExecutionRequest;
import kd.ai.gai.core.domain.dto.tool.ToolOperation;
import kd.ai.gai.core.service.tool.ApiParamTarget;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface ToolTypeHandler {
    ToolConstant.ToolType getSupportedType();

    void buildParamJson(DynamicObjectCollection paramsCollect, JSONObject properties, ApiParamTarget queryParams);

    List<ToolOperation> parse(ToolDefinition definition);

    ToolOperation parse(ToolDefinition definition, String operationId);

    BaseResult exec(ToolExecutionRequest toolRequest);
}
