/*
 * Takes the "userinput" parameter and either passes it through unchanged as "output" or sends it
 * to an LLM to be split, then suspends the flow until the model calls back. onApplicationInvoke
 * reads the node's switches through buildQuestionSplitMessage. It chooses one of two stored system
 * prompts, which getSysPrompt loads from the gai_prompt entity, and gets the user text from
 * getUserPrompt, which adds noun-repository retrieval results when subset splitting is on. The
 * request runs asynchronously through HandlerFactory. The resume point created before that call
 * supplies the callback id that the execution waits on at the end.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.QuestionSplitAction;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.QuestionSplitMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.helper.KmServiceHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QuestionSplitNodeApplicationImpl extends AbstractNodeApplication<QuestionSplitAction> {

    private static final Log log = LogFactory.getLog(QuestionSplitNodeApplicationImpl.class);

    private static final String ENTITY_PROPMT = "gai_prompt";

    /**
     * The semantic prompt id is used whenever semantic splitting is on, even when subset splitting
     * is on too; the other id applies only to subset-only splitting.
     */
    private static final long SYS_PROMPT_SEM_ID = 2291361004375792640L;
    private static final long SYS_PROMPT_ID = 2291362970850057216L;

    public QuestionSplitNodeApplicationImpl(Context context, Flow gaiFlow, QuestionSplitAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {

        log.info("Question split start");

        // A missing map or blank input ends the node without setting any output params.
        Map<String, String> inputParamMap = toStringMap(getInputParamMap(e));
        if (inputParamMap == null || inputParamMap.isEmpty()){
            return;
        }
        //获取用户输入
        String userInput = inputParamMap.get("userinput");
        if (StringUtils.isBlank(userInput)){
            return;
        }

        //设置拆分消息
        QuestionSplitMessage message = buildQuestionSplitMessage();
        //子问题和语义拆分的开关
        boolean subsetSplit = message.isSubsetSplit();
        boolean semanticSplit = message.isSemanticSplit();
        List<String> nounRepoIds = message.getNounRepoIds();

        // With both switches off, the raw input becomes the node's "output" and no model call is
        // made.
        if (!subsetSplit && !semanticSplit){
            //都没选中，节点透传
            Map<String, Object> params = new HashMap<>(1);
            params.put("output", userInput);
            setOutputParams(e,params);
            return;
        }

        // This check ignores the semantic switch, so subset splitting with an empty repository
        // list passes the input through even when semantic splitting is also on.
        if (subsetSplit && (nounRepoIds == null || nounRepoIds.isEmpty())){
            //开了子问题拆分但没有名词库，也透传
            Map<String, Object> params = new HashMap<>(1);
            params.put("output", userInput);
            setOutputParams(e,params);
            return;
        }

        //走到这里，有开语义或者有开关并有名词库，就走大模型
        LLMMessage llmMessage = new LLMMessage();
        LLMActionCallbackMessage callbackMessage = new LLMActionCallbackMessage();
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        callbackMessage.setParseOutput(false);
        //创建挂起
        callbackMessage.setResumePoint(e.createResumePoint());
        llmMessage.setCallbackMessage(callbackMessage);

        //系统prompt
        Prompt prompt = new Prompt();
        // Example: semantic on and subset on gives SYS_PROMPT_SEM_ID; semantic off and subset on
        // gives SYS_PROMPT_ID.
        long sysPromptId = semanticSplit ? SYS_PROMPT_SEM_ID : SYS_PROMPT_ID;
        prompt.setId(sysPromptId);

        String serviceNumber = message.getLlm();
        prompt.setServiceNumber(serviceNumber);
        prompt.setLlm(AiccService.getLLMByNumber(serviceNumber));
        prompt.setRemembercount(0);
        //模型推理参数，配置了则用自定义，否则用平衡
        String modelParams = action.getModelParams();
        // Any non-empty parameter string is passed as the custom style without being checked here.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(modelParams)){
            prompt.setLlmStyle(LlmStyle.CUSTOM);
            prompt.setCustomStyle(modelParams);
        }else {
            prompt.setLlmStyle(LlmStyle.BALANCE);
        }

        //系统prompt
        prompt.setPrompt(getSysPrompt(sysPromptId));
        prompt.setReference(false);
        llmMessage.setPrompt(prompt);

        //用户消息，加上名词库检索结果
        String userPromptContent = getUserPrompt(e, message, userInput);

        llmMessage.setUserInput(userPromptContent);
        llmMessage.setStream(false);
        // The handler call is neither streamed nor synchronous, so the returned Result carries a
        // task id rather than the model's answer.
        llmMessage.setSync(false);
        llmMessage.setParamMap(new HashMap<>(0));

        Result result = HandlerFactory.runHandler(context, llmMessage);
        getLog(e).logMetaData("taskId",result.getTaskId());

        result.setCallback(true);
        // A non-OK error code throws KDBizException with the action name and the error code as
        // JSON, so the flow is never suspended.
        if (!result.getErrorCode().equals(Errors.OK)){
            throw new KDBizException(Errors.nodeExecuteError(
                    action.getName(), JSON.toJSONString(result.getErrorCode())), new Object[0]);
        }
        getLog(e).logMetaData("taskId",result.getTaskId());
        //等待回调
        e.awaitCallBack(llmMessage.getCallbackMessage().getResumePoint()
                .getCallBackInfo().getCallBackId(), GaiParamConfigService.getFlowAwaitCallbackTimeout());
    }

    /**
     * 构建问题拆分消息：拆分开关、名词库、流程节点和大模型
     */
    private QuestionSplitMessage buildQuestionSplitMessage() {
        //创建问题拆分消息
        boolean subsetSplit = action.isSubsetSplit();
        boolean semanticSplit = action.isSemanticSplit();
        List<String> nounRepoIds = action.getNounRepoIds();
        QuestionSplitMessage message = new QuestionSplitMessage(subsetSplit, semanticSplit, nounRepoIds);
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        message.setSync(true);
        message.setLlm(action.getLlm());
        return message;
    }

    /**
     * 查询系统prompt
     */
    private String getSysPrompt(long promptId){
        // Only the prompt_tag field is fetched, matched on the record id.
        DynamicObject prompt = QueryServiceHelper.queryOne(ENTITY_PROPMT,"prompt_tag",
                new QFilter[]{new QFilter("id","=",promptId)});
        if (prompt != null){
            return prompt.getString("prompt_tag");
        }
        return "";
    }

    /**
     * 大模型用户prompt
     */
    private String getUserPrompt(Execution e, QuestionSplitMessage message, String userInput) {
        Map<String, String> inputParamMap = toStringMap(getInputParamMap(e));
        StringBuilder sb = new StringBuilder();

        // The question line uses "userinput" from the re-read params, which holds the same value
        // onApplicationInvoke already checked as not blank.
        sb.append(ResManager.loadKDString("用户提问：","QuestionSplitNodeApplicationImpl_0","ai-gai-core", new Object[0])).append(inputParamMap.get("userinput")).append("\n");

        if (message.isSubsetSplit()){
            //名词库检索结果
            List<String> nounRepoIdStrList = message.getNounRepoIds();
            // Each repository id must be a decimal long string, or parsing throws
            // NumberFormatException.
            List<Long> nounRepoIds = nounRepoIdStrList.stream().map(Long::parseLong).collect(Collectors.toList());

            // Retrieval runs against the raw user input with fixed arguments, including a result
            // count of 5.
            JSONArray retrievalResults = KmServiceHelper.retrievalNM(userInput, nounRepoIds, "SUB", 5, 0.0F, false, "");
            log.info("NM retrieval result:{}",retrievalResults);

            JSONArray bizRules = new JSONArray();
            //按照字段命名，分别是业务名词和业务含义
            String nounKey = ResManager.loadKDString("业务名词", "QuestionSplitNodeApplicationImpl_1", "ai-gai-core", new Object[0]);
            String subsetKey = ResManager.loadKDString("业务含义", "QuestionSplitNodeApplicationImpl_2", "ai-gai-core", new Object[0]);
            // Each hit becomes one rule. The "n" field of its JSON chunk is the business noun, and
            // its extendContent, parsed as a JSON array, is the list of meanings, for example
            // {nounKey: "n value", subsetKey: [meaning1, meaning2]} with the localized key names.
            for (Object result : retrievalResults) {
                JSONObject rule = new JSONObject();//单条规则
                Map<String,Object> resultMap = (Map<String, Object>) result;
                Object chunk = resultMap.get("chunk");
                JSONObject noun = JSONObject.parseObject(chunk.toString());
                //业务名词，n字段
                rule.put(nounKey, noun.getString("n"));
                //扩展内容解析为业务含义列表
                String subsetStr = String.valueOf(resultMap.get("extendContent"));
                rule.put(subsetKey, JSONArray.parseArray(subsetStr));
                bizRules.add(rule);
            }

            // The rules are added as one JSON array line after the question line; with no hits
            // this is an empty array.
            sb.append(ResManager.loadKDString("业务规则：","QuestionSplitNodeApplicationImpl_3","ai-gai-core", new Object[0]))
                    .append(bizRules.toJSONString()).append("\n");
        }

        //追加 /no_think 指令
        sb.append("/no_think");
        return sb.toString();
    }

}
