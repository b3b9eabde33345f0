/*
 * Builds AgentTool objects from stored gai_tool records. getAgentTool loads one record by id and
 * fills config and configTag in a way that depends on the tool type, merging authentication or
 * parameter details through ToolUtils. getCustomActionToolConfig reduces a custom action's stored
 * config to six fields.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AgentToolService {
    
	private final static Log log = LogFactory.getLog(AgentToolService.class);
	
	/**
	 * 根据工具ID获取工具
	 * @param id    工具ID
	 */
    public static AgentTool getAgentTool(long id) {
    	AgentTool tool = null;
    	// 加载工具
    	DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "gai_tool");
    	if (dynamicObject != null) {
    		tool = new AgentTool();
    		String toolType = dynamicObject.getString("tool_type");
    		// 获取配置参数信息
    		if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
    			// Tool type comparisons ignore case. For third-party OpenAPI tools, config_tag is
    			// parsed as JSON and must hold a JSON object.
    			String allConfig = dynamicObject.getString("config_tag");
				JSONObject obj = JSONObject.parseObject(allConfig);
				ToolUtils.handlerOpenAPIAuthInfo(id, obj);
				
				// If the stored config has no llmSchema, configTag is set to null.
				JSONObject swaggerConfig = obj.getJSONObject("llmSchema");
				// For third-party OpenAPI tools, configTag holds only llmSchema while config is the
				// stored config with the auth record merged in.
				tool.setConfigTag(swaggerConfig);
				tool.setConfig(JSONObject.toJSONString(obj));
    		} else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
    			String allConfig = dynamicObject.getString("config_tag");
    			// Only six fields of the action config are kept, and the auth details are merged
    			// into that reduced copy.
    			JSONObject actionConfig = getCustomActionToolConfig(allConfig);
    			ToolUtils.handlerCosmicToolAuthInfo(id, actionConfig);
    			log.info("自定义操作描述信息 : {}",JSONObject.toJSONString(actionConfig));
				tool.setConfigTag(actionConfig);
				// config keeps the raw stored string, so changes that handlerCosmicToolAuthInfo
				// makes to actionConfig appear only in configTag.
				tool.setConfig(allConfig);
    		} else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType()) ||
    				StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType()) ||
    					StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())) {
    			String allConfig = dynamicObject.getString("config_tag");
    			// For RESTful, MCP and internal MCP tools, the object returned by handlerToolParam
    			// becomes configTag and, once serialized, config.
    			JSONObject obj = ToolUtils.handlerToolParam(id, JSONObject.parseObject(allConfig));
				tool.setConfigTag(obj);
				tool.setConfig(JSONObject.toJSONString(obj));
    		} 
    		// Common fields are set for every loaded record; for a tool type not matched above,
    		// config and configTag are not assigned here.
    		tool.setType(toolType);
    		tool.setToolId(dynamicObject.getLong("id"));
    		tool.setNumber(dynamicObject.getString("number"));
    		tool.setName(dynamicObject.getString("name"));
    		tool.setDescription(dynamicObject.getString("description"));
    		tool.setSource(dynamicObject.getString("source"));
    		log.info("获取工具详情 : id={}, number={}, type={}", tool.getToolId(), tool.getNumber(), tool.getType());
    		return tool;
    	} else {
    		// A missing record ends in KDBizException rather than a null result.
    		throw new KDBizException(ResManager.loadKDString("工具不存在或已被删除。", "AgentToolService_0", "ai-gai-core"));
    	}
    }
    
	/**
	 * Returns an empty object for null or empty input. Otherwise it copies inputParams,
	 * outputParams, configParams, action, appId and serviceName, putting null for any key absent
	 * from the stored config.
	 */
	public static JSONObject getCustomActionToolConfig(String config) {
		if (StringUtils.isEmpty(config)) {
			return new JSONObject();
		}
		JSONObject actionConfig = JSONObject.parseObject(config);
		JSONObject data = new JSONObject();
		JSONArray inputs = actionConfig.getJSONArray("inputParams");
		JSONArray outputs = actionConfig.getJSONArray("outputParams");
		JSONArray configParams = actionConfig.getJSONArray("configParams");
		data.put("inputParams", inputs);
		data.put("outputParams", outputs);
		data.put("configParams", configParams);
		data.put("action", actionConfig.getString("action"));
		data.put("appId", actionConfig.getString("appId"));
		data.put("serviceName", actionConfig.getString("serviceName"));
		return data;
	}
}
