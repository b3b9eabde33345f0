/*
 * Loads one tool definition by id and returns it with its configuration JSON enriched by the saved
 * auth data. queryToolDefinition reads the gai_tool row, copies the plain fields and hands the
 * config text to mergeAuthInfo. mergeAuthInfo parses the text, lets the ToolUtils handler for the
 * tool's type add the auth data to the parsed object in place, and serialises it again.
 */
package kd.ai.gai.core.service.tool.client;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Optional;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 读取工具定义（gai_tool），并把工具鉴权记录（gai_tool_auth）中保存的鉴权信息并入配置：
 * <ul>
 * <li>第三方 OpenAPI：鉴权配置、公共请求头与请求体参数（ToolUtils.handlerOpenAPIAuthInfo）；</li>
 * <li>自定义操作：配置参数 configParams（ToolUtils.handlerCosmicToolAuthInfo）；</li>
 * <li>RESTful API、MCP 与开放服务：鉴权配置、公共请求头、请求体参数以及各接口的启用与测试状态
 * （ToolUtils.handlerPresetToolAuthAndAPIStatusInfo）。</li>
 * </ul>
 * 工具不存在时返回空；类型编码无法识别时定义的类型为 null。
 */
public class ToolClient {

    private static final Log logger = LogFactory.getLog(ToolClient.class);

    private static final String TOOL_ENTITY = "gai_tool";

    private static final String TOOL_FIELDS = "id,number,name,description,tool_type,config_tag";

    private ToolClient() {
    }

    public static Optional<ToolDefinition> queryToolDefinition(Long toolId) {
        // A null id returns at once, without a database read.
        if (toolId == null) {
            return Optional.empty();
        }
        // Only the fields in TOOL_FIELDS are loaded; any field read below must be listed there.
        DynamicObject toolDo = BusinessDataServiceHelper.loadSingle(TOOL_ENTITY, TOOL_FIELDS,
                new QFilter[]{new QFilter("id", "=", toolId)});
        if (toolDo == null) {
            logger.info("工具不存在, toolId:{}", toolId);
            return Optional.empty();
        }
        ToolDefinition definition = new ToolDefinition();
        definition.setId(toolDo.getLong("id"));
        definition.setNumber(toolDo.getString("number"));
        definition.setName(toolDo.getString("name"));
        definition.setDescription(toolDo.getString("description"));
        // fromType may give null for an unrecognised code; mergeAuthInfo then returns the config
        // text unchanged.
        ToolConstant.ToolType type = ToolConstant.ToolType.fromType(toolDo.getString("tool_type"));
        definition.setType(type);
        definition.setConfigTag(mergeAuthInfo(toolId, type, toolDo.getString("config_tag")));
        return Optional.of(definition);
    }

    private static String mergeAuthInfo(Long toolId, ToolConstant.ToolType type, String configTag) {
        // A blank config or an unknown type is returned exactly as stored, without parsing.
        if (StringUtils.isBlank(configTag) || type == null) {
            return configTag;
        }
        // OrderedField keeps the stored key order, so the re-serialised config lists its keys as
        // saved rather than in hash order.
        JSONObject config = JSONObject.parseObject(configTag, Feature.OrderedField);
        // If parsing yields no object, the original text is kept.
        if (config == null) {
            return configTag;
        }
        switch (type) {
            case THIRD_OPENAPI:
                ToolUtils.handlerOpenAPIAuthInfo(toolId, config);
                break;
            case COSMIC_ACTION:
                ToolUtils.handlerCosmicToolAuthInfo(toolId, config);
                break;
            case RESTFUL_API:
            case MCP_TOOL:
            case INTERNAL_MCP:
                ToolUtils.handlerPresetToolAuthAndAPIStatusInfo(toolId, config);
                break;
            // Other types get no auth data but still go through the parse and re-serialisation.
            default:
                break;
        }
        return config.toJSONString();
    }
}
