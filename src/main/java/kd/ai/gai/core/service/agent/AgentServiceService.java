/*
 * Reads agent-related settings: the default model service (llm and llmstyle) configured for a form
 * in aicc_agent_service, and the newFlowEngine switch from the parameter configuration. Both
 * methods catch exceptions, log them and fall back to defaults, so callers receive an empty config
 * or true instead of an exception.
 */
package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.domain.dto.agent.AiccAgentConfig;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能体相关的服务配置：表单默认使用的模型服务（aicc_agent_service），以及是否使用新流程引擎。
 */
public class AgentServiceService {

    private static final Log log = LogFactory.getLog(AgentServiceService.class);

    /**
     * 参数配置中切换流程引擎的参数名；值为 false 时使用旧引擎，缺省使用新引擎。
     */
    public static final String NEW_FLOW_ENGINE_PARAM = "newFlowEngine";

    private AgentServiceService() {
    }

    /**
     * 表单（如 gai_agent）配置的默认模型服务编码与风格。没有配置时返回字段为空的配置，不返回 null。
     */
    public static AiccAgentConfig getAgentService(String formId) {
        AiccAgentConfig config = new AiccAgentConfig();
        if (StringUtils.isEmpty(formId)) {
            return config;
        }
        try {
            // The row is matched on formid alone; fields stay null when no row matches or when the
            // load fails, which is only logged.
            DynamicObject serviceDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.AICC_AGENT_SERVICE.getId(),
                    "id,formid,llm,llmstyle", new QFilter("formid", "=", formId).toArray());
            if (serviceDo != null) {
                config.setLlm(serviceDo.getString("llm"));
                config.setLlmStyle(serviceDo.getString("llmstyle"));
            }
        } catch (Exception e) {
            log.error("读取表单{}的模型服务配置失败：{}", formId, e.getMessage());
        }
        return config;
    }

    /**
     * 是否使用新流程引擎（kd.ai.gai.flow）。参数配置 newFlowEngine 为 false 时使用旧引擎，其余情况（含未配置、读取失败）使用新引擎。
     */
    public static boolean isNewFlowEngine() {
        try {
            String value = GaiParamConfigService.getConfigValue(NEW_FLOW_ENGINE_PARAM, Boolean.TRUE.toString());
            // The value is trimmed and compared ignoring case, so " FALSE " selects the old
            // engine, while any other text, a typo included, selects the new one.
            return !Boolean.FALSE.toString().equalsIgnoreCase(StringUtils.trim(value));
        } catch (Exception e) {
            log.error("读取流程引擎参数失败：{}", e.getMessage());
            return true;
        }
    }
}
