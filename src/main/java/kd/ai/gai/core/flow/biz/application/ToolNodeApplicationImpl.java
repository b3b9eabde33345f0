/*
 * Runs a tool node. It reads the node's inputs as strings, calls the configured tool operation
 * through ToolProviderImpl with the chat session id, and copies the top-level fields of the
 * returned JSON data into the node's output parameters. A thrown call, a null result, or a
 * non-success error code becomes a KDException, except that a RESTful result is rejected only when
 * its message also differs from the success text. An internal MCP result with no data reports its
 * status, error code and message as the output instead.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.service.tool.ToolProvider;
import kd.ai.gai.core.service.tool.ToolProviderImpl;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description 工具节点
 */
public class ToolNodeApplicationImpl extends AbstractNodeApplication<ToolAction> {

    private final static Log log = LogFactory.getLog(ToolNodeApplicationImpl.class);

    /**
     * One provider instance is created per node application.
     */
    private final ToolProvider provider = new ToolProviderImpl();

    public ToolNodeApplicationImpl(Context context, Flow flow, ToolAction toolAction) {
        super(context, flow, toolAction);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        Long toolId = action.getToolId();
        String operationId = action.getOperationId();
        Map<String, Object> inputParamMap = this.getInputParamMap(e);
        // The provider takes string values, so the input parameters are converted before the call.
        Map<String,String> inputMap = this.toStringMap(inputParamMap);

        BaseResult toolResult = null;

        try {
            toolResult = provider.executeTool(toolId, operationId, inputMap, context.getChatSessionId());
        } catch (Exception ex) {
            String msg = ex.getMessage();
            log.error("flow error result {}", msg, ex);
            // The tool's own error message is appended after the standard tool-failure message,
            // and the cause is logged.
            throw new KDException(new ErrorCode(Errors.getTOOL_REQUEST_FAILED().getCode(),
                    String.format("%s, %s", Errors.getTOOL_REQUEST_FAILED().getMessage(), msg)));
        }

        if (toolResult == null) {
            log.error("flow error result: tool request return NULL");

            throw new KDException(Errors.getTOOL_NO_RETURN());
        }

        // 如果不成功，则报错
        if (!toolResult.getErrCode().equals(BaseResult.SUCCESS)) {

            // restful 接口仅在错误信息不是成功信息时抛出异常
            switch (Objects.requireNonNull(ToolConstant.ToolType.fromType(toolResult.getToolType()))) {
                // Any non-success code from a COSMIC action fails the node with the tool's error
                // message.
                case COSMIC_ACTION:
                    log.error("flow error result {}", JsonUtil.toJson(toolResult));

                    throw new KDException(new ErrorCode(Errors.getTOOL_REQUEST_FAILED().getCode(),
                            String.format("%s, %s", Errors.getTOOL_REQUEST_FAILED().getMessage(), toolResult.getErrMsg())));
                // A RESTful result with a non-success code still passes when its message equals
                // the success text, and it then continues to output mapping.
                case RESTFUL_API:
                    if (!toolResult.getErrMsg().equals(BaseResult.SUCCESS_MSG)) {
                        log.error("flow call restful occurs error,result {}", JsonUtil.toJson(toolResult));

                        throw new KDException(new ErrorCode(Errors.getTOOL_REQUEST_FAILED().getCode(),
                                String.format("%s, %s", Errors.getTOOL_REQUEST_FAILED().getMessage(), toolResult.getErrMsg())));
                    }

                    break;
                // Both MCP tool types fail on any non-success code, whatever the message.
                case INTERNAL_MCP:
                    throw new KDException(new ErrorCode(Errors.getTOOL_REQUEST_FAILED().getCode(),
                            String.format("%s, %s", Errors.getTOOL_REQUEST_FAILED().getMessage(), toolResult.getErrMsg())));
                case MCP_TOOL:
                    throw new KDException(new ErrorCode(Errors.getTOOL_REQUEST_FAILED().getCode(),
                            String.format("%s, %s", Errors.getTOOL_REQUEST_FAILED().getMessage(), toolResult.getErrMsg())));
            }
        }

        Map<String, Object> resultObjectMap;
        // Missing data is replaced by an empty object, so output mapping always receives a map.
        JSONObject jsonObject = toolResult.getDataAsJSONObject();
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        // Internal MCP results reach this point only with a success code, because other codes
        // throw above. An empty payload is therefore reported through its status, code and message
        // fields.
        if (toolResult.getToolType().equals(ToolConstant.ToolType.INTERNAL_MCP.getType()) && jsonObject.size() == 0) {
            jsonObject.put("status", toolResult.getStatus());
            jsonObject.put("errorCode", toolResult.getErrCode());
            jsonObject.put("message", toolResult.getErrMsg());
        }

        log.info("jsonObject:{}",jsonObject.toJSONString());

        // Each top-level JSON field becomes one entry keyed by its field name, which
        // setOutputParams then maps onto outputs.
        resultObjectMap = new HashMap<>(jsonObject);

        setOutputParams(e,resultObjectMap);
    }

}
