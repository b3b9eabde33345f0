/*
 * Picks the APIService implementation for a tool by reading the tool's stored type. It creates the
 * service through that class's static getService method, called by reflection, and attaches the
 * request. The tool record is read from cache; a missing record, an empty type or a failed
 * instantiation each end in a localized KDBizException.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.agent.tool.ToolConstant.ToolType;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * toolService工厂类
 */
public class ToolServiceFactory {

	private static final Log logger = LogFactory.getLog(ToolServiceFactory.class);

	/**
	 * Type-to-class registry; INTERNAL_MCP is served by CosmicOpenAPIService and MCP_TOOL by
	 * MCPService.
	 */
	private static Map<ToolType, Class<? extends APIService>> services = new ConcurrentHashMap<>(3);
	static {
		services.put(ToolType.THIRD_OPENAPI, OpenAPIService.class);
		services.put(ToolType.RESTFUL_API, RestfulAPIService.class);
		services.put(ToolType.COSMIC_ACTION, CosmicActionService.class);
		services.put(ToolType.INTERNAL_MCP, CosmicOpenAPIService.class);
		services.put(ToolType.MCP_TOOL, MCPService.class);

	}

	/**
	 *  获取对应的service对象
	 * @param request
	 * @param <T>
	 * @return
	 */
	public static <T extends BaseAPI> APIService getService(T request) {
		logger.info("ToolServiceFactory request: {} ", JSONObject.toJSONString(request));
		String type = getToolType(request.getToolId());
		if (StringUtils.isEmpty(type)) {
			throw new KDBizException(ResManager.loadKDString("无法获取工具类型信息。", "ToolServiceFactory_0", "ai-gai-core", new Object[0]));
		}
		ToolType toolType = ToolType.fromType(type);
		Class<?> clazz = services.get(toolType);
		Method method = null;
		try {
			// getService is static, which is why it is invoked with a null target.
			method = clazz.getMethod("getService");
			APIService service = (APIService)method.invoke(null);
			// The resolved type is written onto the request before it is attached, so the service
			// receives it already tagged.
			request.setToolType(toolType);
			service.setRequest(request);
			return service;
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("无法调用服务类getService方法。", "ToolServiceFactory_1", "ai-gai-core", new Object[0]));
		}
	}

	/**
	 * 获取对应的工具类型
	 *
	 * @param toolId
	 * @return
	 */
	private static String getToolType(Long toolId) {
		// A missing "gai_tool" record throws here; an empty "tool_type" value is rejected by the
		// caller instead.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(toolId, "gai_tool");
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("找不到对应的工具信息，请检查toolId参数。", "ToolServiceFactory_2", "ai-gai-core", new Object[0]));
		}
		return dynamicObject.getString("tool_type");
	}
}
