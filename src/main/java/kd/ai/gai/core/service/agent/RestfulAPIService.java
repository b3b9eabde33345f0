/*
 * Runs RESTful API tools described by an OpenAPI-style config and reshapes their JSON output.
 * callApi finds the operation by operationId, fails early if it is absent, tags the request as
 * RESTFUL_API and hands off to the inherited handlerCall. reHandlerResult takes a successful
 * result whose "output" is valid JSON. It checks that output against a template built from the
 * operation's "200" response schema. It then keeps either the template-shaped part or, on
 * mismatch, the whole parsed output with a failure status.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.MediaType;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Response;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Schema;
import kd.ai.gai.core.agent.tool.util.JsonExtractor;
import kd.ai.gai.core.agent.tool.util.JsonStructureValidator;
import kd.ai.gai.core.agent.tool.util.OpenAPIProtocolUtils;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
  * RestfulAPI服务
  */
public class RestfulAPIService extends APIService {

	private final static Log logger = LogFactory.getLog(RestfulAPIService.class);

	public BaseResult callOpenAPITool(String toolConfig, String operationId, JSONObject toolParams,
			Map<String, String> header) {
		// Packs the loose arguments into a BaseAPI so the config-aware callApi path handles them.
		return callApi(toolConfig, new BaseAPI(operationId, toolParams, header));
	}

	@Override
	protected Map<String, OperationParam> parserOperationParam(String toolConfig, String operationId) {
		return OpenAPIUtils.parserRestfulOperationParam(toolConfig, operationId);
	}

	public BaseResult call(BaseAPI api) {
		// Delegates to the inherited single-argument overload; no tool config is passed here.
		return callApi(api);
	}

	@Override
	protected BaseResult callApi(String toolConfig, BaseAPI api) {
		String operationId = api.getOperationId();
		Map<String, OperationParam> operationParamMap = parserOperationParam(toolConfig, operationId);
		// The parsed map is keyed by operationId, so an unknown id returns a localized failure
		// instead of reaching handlerCall with a null operation.
		if (!operationParamMap.containsKey(operationId)) {
			return BaseResult.fail(String.format(ResManager.loadKDString("工具中不存在名为%s的接口",
					"RestfulAPIService_0", "ai-gai-core", new Object[0]), operationId));
		}
		// Set before handlerCall so everything downstream sees the request as a RESTful API call.
		api.setToolType(ToolConstant.ToolType.RESTFUL_API);
		OperationParam operationParam = operationParamMap.get(operationId);
		return handlerCall(toolConfig, api, operationParam);
	}

	@Override
	protected BaseResult reHandlerResult(BaseResult originResult, OperationParam operationParam) {
		// Only successful results are reshaped; any other result is returned exactly as received.
		if(StringUtils.equalsIgnoreCase(originResult.getErrCode(), BaseResult.SUCCESS)){
			JSONObject data = (JSONObject) originResult.getData();
			if (data != null) {
				String output = data.getString("output");
				// Output that is not valid JSON is left untouched in the data object.
				if (JsonExtractor.isValidJson(output)) {
					String template = getRestfulAPIOutputParamJsonTemplate(operationParam);
					logger.info("restful api output param json template : {}", template);
					try {
						// Without a template there is nothing to validate against, so the whole
						// output is parsed and becomes the data.
						if(!StringUtils.isEmpty(template)){
							JsonStructureValidator jsonStructureValidator = new JsonStructureValidator(
									ToolConstant.getRestfulOutputParamDesc(),
									ToolConstant.getRestfulDataDesc());
							List<JsonStructureValidator.ValidationError> errors = jsonStructureValidator
									.validate(output, template);
							// Each mismatch adds one line such as "[Path a.b] message", and all of
							// them go into errMsg.
							if (!errors.isEmpty()) {
								StringBuilder sb = new StringBuilder();
								errors.forEach(e -> sb
										.append(String.format("[Path %s] %s ", e.getPath(), e.getMessage()))
										.append(System.lineSeparator()));
								originResult.setErrCode("-1");
								originResult.setErrMsg(sb.toString());
								originResult.setStatus(Boolean.FALSE);
								// Even on a failed validation the parsed raw output is still
								// returned as data, so the caller can see what the API sent back.
								Object resultObj = JSON.parse(output);
								originResult.setData(resultObj);
							} else {
								// 由于返回的可能不只有一个根节点data,所以提取的是一个json对象字符串需要转换为JSON对象赋值给调用系统的data
								JsonNode dataNode = JsonExtractor.extractByStructure(output, template);
								String jsonData = JsonExtractor.toJsonString(dataNode);
								Object resultObj = JSON.parse(jsonData);
								originResult.setData(resultObj);
							}
						}else{
							Object resultObj = JSON.parse(output);
							originResult.setData(resultObj);
						}
					} catch (Exception e) {
						logger.error("解析restful api 返回json异常，异常信息={}", e.getMessage());
						// Only the error code changes here; data and status keep whatever values
						// they had when the exception was thrown.
						originResult.setErrCode(BaseResult.FAILED);
					}
				}
			}
		}
		return originResult;

	}

	/**
	 * The template comes from the "200" response entry matching the operation's content type. It
	 * is null when the operation declares no responses or no such entry exists.
	 */
	protected String getRestfulAPIOutputParamJsonTemplate(OperationParam operationParam) {
		Map<String, Response> responseMap = operationParam.getResponses();
		// 取响应码200下与接口content-type对应的模板
		if (responseMap != null && !responseMap.isEmpty()) {
			// Only the literal "200" key is consulted, so an operation documenting just another
			// success code gets no template.
			Response response = responseMap.get("200");
			String contentType = operationParam.getContentType();
			Map<String, MediaType> mediaTypeMap = response == null ? null : response.getContent();
			// A missing 200 entry, content map or media type for the operation's content type all
			// collapse to null here.
			MediaType mediaType = mediaTypeMap == null ? null : mediaTypeMap.get(contentType);
			if (mediaType == null) {
				return null;
			}
			Schema schema = mediaType.getSchema();
			// Round-trips the Schema through JSON text to get a fastjson JSONObject that
			// getSchemaJSON can walk.
			JSONObject schemaObj = JSONObject.parseObject(JSONObject.toJSONString(schema));
			JSON outputSchema = OpenAPIProtocolUtils.getSchemaJSON(schemaObj);
			return JSON.toJSONString(outputSchema);
		} else {
			return null;
		}
	}

	/**
	 * 获取RestfulAPI输出参数json模板(包含字段描述）
	 * @param toolConfig 此处的toolConfig必须是只有一个operationId 的json串
	 * @param operationId
	 * @return
	 */
	protected String getRestfulAPIOutputParamJsonTemplate(String toolConfig, String operationId) {
		OperationParam operationParam = OpenAPIUtils.parserSingleRestfulOperationParam(toolConfig, operationId);
		return getRestfulAPIOutputParamJsonTemplate(operationParam);
	}

	/**
	 * 根据tool主键配置信息获取RestfulAPI输出参数json模板
	 * @param toolId  主键
	 * @param operationId
	 * @return
	 */
	protected String getRestfulAPIOutputParamJsonTemplate(Long toolId, String operationId) {
		// Loads the stored tool by id and reuses its config string with the config-based overload.
		AgentTool tool = AgentToolService.getAgentTool(toolId);
		String toolConfig = tool.getConfig();
		return getRestfulAPIOutputParamJsonTemplate(toolConfig, operationId);
	}

	public static RestfulAPIService getService() {
		// Returns a fresh instance on each call; ToolServiceFactory finds this static no-argument
		// method by name through reflection.
		return new RestfulAPIService();
	}

}
