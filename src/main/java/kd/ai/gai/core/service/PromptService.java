/*
 * Builds a Prompt object from a gai_prompt record for use by callers that run prompts. getById
 * loads the record, collects the ids of linked knowledge repositories, and resolves the configured
 * model service number through AiccService to an LLM constant. It then copies the input and output
 * variable rows, style and metadata. A missing record, a missing model service or a model it
 * cannot parse each stop the build with KDBizException.
 */
package kd.ai.gai.core.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptInVar;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.PROMPT_SCOPE;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 用于提供提示词相关的服务接口
 */
public class PromptService {
    // gai_prompt实体
    public final static String ID = "id";
    public final static String PROMPT_NUMBER = "number";
    public final static String PROMPT_USE_ORG = "useorg";
    public final static String PROMPT_NAME = "name";
    public final static String PROMPT_DES = "desc";
    public final static String PROMPT_LLM_STYLE = "model_style";
    public final static String PROMPT_PROMPT_TEM = "prompt_tag";
    /**
     * Entry collection of input variables read row by row in getById; out_var_configs below is the
     * matching collection for outputs.
     */
    public final static String PROMPT_VARIABLE = "var_configs";
    public final static String PROMPT_LLM = "language_model";
    public final static String OUT_VAR = "out_var_configs";
    public final static String REMEMBER_COUNT = "remembercount";

    /**
     * Comma-separated field list of name, number, description, the three scope field keys taken
     * from PROMPT_SCOPE values, and model style.
     */
    private static final String QUERY_4_LIST_FIELDS = new StringBuilder()
            .append(PROMPT_NAME).append(",")
            .append(PROMPT_NUMBER).append(",")
            .append(PROMPT_DES).append(",")
            .append(PROMPT_SCOPE.ALL.getValue()).append(",")
            .append(PROMPT_SCOPE.BIZ.getValue()).append(",")
            .append(PROMPT_SCOPE.DEV.getValue()).append(",")
            .append(PROMPT_LLM_STYLE)
            .toString();

    /**
     * Field list for a single prompt: adds the use org, model service, template, and both variable
     * collections to the scope and style fields.
     */
    private static final String QUERY_4_ITEM = new StringBuilder()
            .append(PROMPT_NUMBER).append(",")
            .append(PROMPT_USE_ORG).append(",")
            .append(PROMPT_LLM).append(",")
            .append(PROMPT_SCOPE.ALL.getValue()).append(",")
            .append(PROMPT_SCOPE.BIZ.getValue()).append(",")
            .append(PROMPT_SCOPE.DEV.getValue()).append(",")
            .append(PROMPT_PROMPT_TEM).append(",")
            .append(PROMPT_VARIABLE).append(",")
            .append(PROMPT_LLM_STYLE).append(",")
            .append(OUT_VAR)
            .toString();

    /**
     * 获取提示词对象
     * @param promptId 提示词ID
     * @return 返回与ID对应的提示词对象
     */
    public static Prompt getById(long promptId) {
        // The record is loaded fresh by id; a missing record throws with the prompt-not-found
        // error code.
        DynamicObject promptInfo = BusinessDataServiceHelper.loadSingle(promptId, "gai_prompt");
        if (Objects.isNull(promptInfo)) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.PRAMPT_NO_EXIET_ERROR));
        }
        // The remembered-message count must be present, because it is later truncated to an int
        // with intValue.
        BigDecimal rememberCount = promptInfo.getBigDecimal(REMEMBER_COUNT);
        //从知识库表里查询出所有的id（知识库上传配置表）entity prompt_repo_config

        DynamicObjectCollection repos = promptInfo.getDynamicObjectCollection("prompt_repo_config");
        // Each repository row must reference a repository whose primary key is a Long. The ids
        // keep row order.
        List<Long> repoIds = new ArrayList<>(repos.size());
        for(DynamicObject repoRow : repos){
            DynamicObject repo = repoRow.getDynamicObject("repoid");
            repoIds.add((Long) repo.getPkValue());
        }

        Prompt prompt = new Prompt();
        prompt.setReference(null);
        prompt.setId(promptId);
        prompt.setNumber(promptInfo.getString(PROMPT_NUMBER));
        prompt.setPrompt(promptInfo.getString(PROMPT_PROMPT_TEM));

        String serviceNumber = promptInfo.getString(PROMPT_LLM);
        prompt.setServiceNumber(serviceNumber);
        // The model service is looked up by the number stored on the prompt. A null or empty
        // result throws, and the message includes that number.
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service == null || service.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString(
                "提示词对应的模型服务不存在，请在【Agent平台】-【配置中心】-【模型服务】确认。serviceNumber: %s",
                "PromptService_0", "ai-gai-core", new Object[]{serviceNumber}));
        }

        // When the service names no model, the service number itself is parsed. For example, a
        // service numbered X with an empty "llm" entry resolves through LLM.parse(X).
        String llmNumber = (String) service.get("llm");
        if (StringUtils.isEmpty(llmNumber)) {
            llmNumber = serviceNumber;
        }

        // A number the LLM enum cannot parse throws, so a Prompt is never returned without a
        // model.
        LLM llm = LLM.parse(llmNumber);
        if (llm == null) {
            throw new KDBizException(ResManager.loadKDString(
                "模型服务没有关联模型或是暂时不支持的大模型类型，模型服务：%1$s",
                "PromptService_1", "ai-gai-core", new Object[]{serviceNumber}));
        }

        prompt.setLlm(llm);
        prompt.setRemembercount(rememberCount.intValue());
        prompt.setRepoIds(repoIds);

        DynamicObjectCollection inputFieldList = promptInfo.getDynamicObjectCollection(PROMPT_VARIABLE);
        List<PromptInVar> promptInVarList = new ArrayList<>(10);
        // Each row becomes a PromptInVar of variable key, display name and type, in row order.
        for (DynamicObject inputField : inputFieldList) {
            String var = inputField.getString("var");
            String name = inputField.getString("var_name");
            String type = inputField.getString("var_type");

            PromptInVar promptInVar = new PromptInVar(var, name, type);
            promptInVarList.add(promptInVar);
        }

        prompt.setPromptInVarList(promptInVarList);

        //出参
        DynamicObjectCollection outFieldList = promptInfo.getDynamicObjectCollection(OUT_VAR);
        List<PromptOutVar> promptOutVarList = new ArrayList<>();
        for (DynamicObject outField : outFieldList){
            String var = outField.getString("out_var");
            String name = outField.getString("out_var_name");
            String type = outField.getString("out_var_type");
            // The out_json_analysis flag is carried along with each output variable's key, name
            // and type.
            PromptOutVar promptOutVar = new PromptOutVar(var, name, type, outField.getBoolean("out_json_analysis"));
            promptOutVarList.add(promptOutVar);
        }
        prompt.setPromptOutVarList(promptOutVarList);

        String modelStyle = promptInfo.getString(PROMPT_LLM_STYLE);
        // The stored style text is converted with LlmStyle.parse, and the result is stored as is.
        LlmStyle llmStyle = LlmStyle.parse(modelStyle);
        prompt.setLlmStyle(llmStyle);

        prompt.setCreateTime(promptInfo.getDate("createtime"));
        prompt.setCustomStyle(promptInfo.getString("customstyle"));
        // The encrypt field is copied as stored; nothing here decodes it.
        prompt.setEncryptContent(promptInfo.getString("encrypt"));

        return prompt;
    }
}
