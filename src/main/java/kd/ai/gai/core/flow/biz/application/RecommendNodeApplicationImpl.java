/*
 * Pushes recommended follow-up questions to the front end when a task-flow recommend node runs,
 * provided the node is enabled. Questions come either from an AiKM retrieval over
 * question-and-answer knowledge bases, or from a large model prompted with the user's input and
 * the chunks output by every knowledge-base node in the same flow. For the model, the reply is
 * expected as XML, which readXmlLlmValue trims and parses into a list of question texts. Both
 * sources produce maps with id, sort, question and source keys, which are pushed through
 * FlowMessageSystem and written to the node's trace log as the recommendQuestions output.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.flow.build.attribute.NodeAttribute;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.helper.KmServiceHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.util.GaiLangUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * @desc 推荐问题节点业务语义实现类
 */
public class RecommendNodeApplicationImpl extends AbstractNodeApplication<RecommendAction> {

    private static final Log log = LogFactory.getLog(RecommendNodeApplicationImpl.class);

    /**
     * 从知识库读取问答对
     */
    public static final String READ_QA_REPO = RecommendAction.GenerateWay.QA.getValue();

    /**
     * 根据输出分片由大模型生成问题
     */
    public static final String GENERATE_BY_LLM = RecommendAction.GenerateWay.LLM.getValue();
    /**
     * 检索成功返回结果中code
     */
    public static final String SUCCESS_CODE = "0";

    /**
     * 大模型根据分片生成问题提示词-问题结果XML
     */
    public static final String XML_PREFIX = "<questions>";
    public static final String XML_SUFFIX = "</questions>";

    /**
     * The seven format arguments are all newlines, one for each %s, so the template gets its line
     * breaks. The template keeps the {{userInput}}, {{chunkList}} and {{generateNum}}
     * placeholders, which are filled from the parameter map built in buildLlmMessage.
     */
    private static String getPromptTemplate() {
        return ResManager.loadKDString("##请根据用户本次的提问: {{userInput}} ,以及回答用户提问时用到的知识: {{chunkList}} 来生成{{generateNum}}个用户最想问且根据知识你可以回答的问题%s##要求:"
                        + "返回的问题格式如下示例中的XML格式%s##返回问题示例%s"
                        + "<questions>%s"
                        + "    <q1>问题1</q1>%s"
                        + "    <q2>问题2</q2>%s"
                        + "    <q3>问题3</q3>%s"
                        + "</questions>",
                "RecommendNodeApplicationImpl_15096314", "ai-gai-core",
                        new Object[]{ "\n", "\n", "\n", "\n", "\n", "\n", "\n" });
    }

    /**
     * Minimum retrieval similarity sent to AiKM when the node has no similarity configured.
     */
    public static final Float DEFAULT_SIMILARITY = 0.3f;

    public RecommendNodeApplicationImpl(Context context, Flow gaiFlow, RecommendAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution execution) {
        pushRecommendQuestion(execution);
    }

    @Override
    public void compile(VariableScope variableScope) {
        super.compile(variableScope);
        // Trace logging is required only when the enable flag is exactly Boolean.TRUE; a null flag
        // counts as disabled, matching the check in pushRecommendQuestion.
        variableScope.setAttribute(NodeAttribute.REQUIRES_TRACE_LOG.name(), Boolean.TRUE.equals(action.getEnable()));
    }

    /**
     * 推送输出参数至前端
     *
     * @param execution 任务流执行器
     */
    private void pushRecommendQuestion(Execution execution) {
        log.info("<任务流问题推荐>开始");
        Boolean enable = action.getEnable();
        // A disabled node returns before anything is pushed or logged, so no recommendQuestions
        // output is written.
        if (!Boolean.TRUE.equals(enable)){
            log.info("<任务流问题推荐>未开启问题推荐");
            return;
        }
        String userInput = getUserInput(execution);
        int generateNum = action.getGenerateNum();
        String generateWay = action.getGenerateWay();
        // Sized for the requested count; the QA branch may still add more or fewer, since it keeps
        // whatever AiKM returns.
        List<Map<String, Object>> questionMapList = Lists.newArrayListWithExpectedSize(generateNum);
        // If the generate way matches neither constant, the list stays empty and only an empty
        // output is logged.
        if (StringUtils.equals(generateWay, READ_QA_REPO)) {
            // 1,获取知识库列表
            List<Long> repoIdList = action.getRepoIdList();
            // 2,获取相似度
            Float similarity = action.getSimilarity();
            similarity = similarity == null ? DEFAULT_SIMILARITY : similarity;
            // 3,请求AiKM服务获取推荐问题
            JSONArray resultJsonArr = requestKmService(userInput, repoIdList, similarity, generateNum);
            if (resultJsonArr != null && !resultJsonArr.isEmpty()) {
                // 4,解析返回结果
                for (int i = 0; i < resultJsonArr.size(); i++) {
                    JSONObject resultJsonObj = resultJsonArr.getJSONObject(i);
                    Map<String, Object> questionMap = new HashMap<>(16);
                    // The id joins the chunkId and order strings, so chunkId "c7" with order 2
                    // gives "c7" followed by "2", that is "c7"+"2" = "c72".
                    questionMap.put("id", resultJsonObj.getString("chunkId") + resultJsonObj.getString("order"));
                    // getIntValue yields 0 when order is missing, so such entries sort as 0.
                    questionMap.put("sort", resultJsonObj.getIntValue("order"));
                    // The chunk is expected to be a JSON object with a Q field; if reading it as
                    // an object fails for any reason, the raw chunk string is used as the question
                    // instead.
                    try {
                        JSONObject chunkJsonObj = resultJsonObj.getJSONObject("chunk");
                        String question = chunkJsonObj.getString("Q");
                        questionMap.put("question", question);
                    } catch (Exception e) {
                        String chunk = resultJsonObj.getString("chunk");
                        log.error("<任务流问题推荐>从AiKM服务返回结果的chunk中解析获取问题内容异常,直接使用chunk内容,chunk:[{}]",chunk, e);
                        questionMap.put("question", chunk);
                    }
                    questionMap.put("source", READ_QA_REPO);
                    questionMapList.add(questionMap);
                }
            } else {
                log.info("<任务流问题推荐>请求AiKM服务未获取到可推荐的问题");
            }
        } else if (StringUtils.equals(generateWay, GENERATE_BY_LLM)) {
            String llmNumber = action.getLlmNumber();
            String userPrompt = action.getUserPrompt();
            // Substitutes the current language name into the user's prompt before it is sent as
            // the model's user input.
            userPrompt = userPrompt.replace("{{system.context.lang}}", GaiLangUtils.getCurrentLangName());
            List<Action> actionList = gaiFlow.getActions();
            // List<JSONArray>,外层为多个知识库节点的输出,内层为一个知识库节点的输出列表
            List<JSONArray> chunkList = getFlowAllRepoNodeOutput(actionList, execution);
            List<String> questionList;
            // Any failure in the model call, including the KDBizException thrown for a failed
            // result code or bad XML, ends the method here, so nothing is pushed and no output is
            // logged for this run.
            try {
                questionList = getQuestionListByLlm(execution, llmNumber, userPrompt, chunkList, userInput, generateNum);
            } catch (Exception e) {
                log.error("<任务流问题推荐>请求大模型获取推荐问题异常", e);
                return;
            }
            if (questionList == null || questionList.isEmpty()){
                log.info("<任务流问题推荐>请求大模型未获取到可推荐的问题");
                return;
            }
            // Only the first generateNum model questions are kept, numbered from 1 in the order
            // the model listed them; ids are random longs because model output has no stable key.
            for (int i = 0; i < questionList.size() ; i++) {
                if (i >= generateNum){
                    break;
                }
                Map<String, Object> questionMap = new HashMap<>(16);
                questionMap.put("id", RandomUtils.nextLong());
                questionMap.put("sort", i + 1);
                questionMap.put("question", questionList.get(i));
                questionMap.put("source", GENERATE_BY_LLM);
                questionMapList.add(questionMap);
            }
        }
        // The push is skipped for an empty list, but the output log below is still written in both
        // branches.
        if (CollectionUtils.isNotEmpty(questionMapList)) {
            FlowMessageSystem.getFlowMessagePusher(this).pushRecommendQuestion(context, questionMapList);
        }
        getLog(execution).logOutput("recommendQuestions", questionMapList);
    }

    /**
     * 根据输出分片内容,由大模型生成推荐问题列表
     * @param execution 任务流执行器
     * @param llmNumber 智能服务编码
     * @param userPrompt 用户自定义提示词
     * @param chunkList 知识库检索内容
     * @param userInput 用户输入
     * @param generateNum 生成问题数量
     * @return 生成问题列表
     */
    private List<String> getQuestionListByLlm(Execution execution,String llmNumber, String userPrompt,
                                List<JSONArray> chunkList, String userInput,int generateNum) {
        // 1,构建运行信息
        Prompt prompt = buildPrompt(llmNumber);
        // 2构建消息体
        LLMMessage llmMessage = buildLlmMessage(userPrompt, chunkList, userInput, generateNum, prompt);
        // 3,运行大模型调用,获取生成问题列表
        Result result = HandlerFactory.runHandler(context, llmMessage);
        // 4,处理大模型返回结果
        if (result != null && result.getErrorCode() != null){
            // Records the model task id in trace metadata before the result code is checked, so
            // failed calls are traceable too.
            getLog(execution).logMetaData("taskId", result.getData().get("taskId"));
            // Any code other than "0" is treated as failure and raised with the error message from
            // the result.
            if (!StringUtils.equals(result.getErrorCode().getCode(), SUCCESS_CODE)){
                log.error("<任务流问题推荐>大模型生成推荐问题,返回结果失败,返回结果:[{}]", JSON.toJSONString(result));
                // 大模型生成推荐问题失败:%1$s
                throw new KDBizException(ResManager.loadKDString("大模型生成推荐问题失败:%1$s", "RecommendNodeApplicationImpl_15095619", "ai-gai-core",
                                new Object[]{ result.getErrorCode().getMessage() }));
            }
            try {
                Map<String, String> llmResultData = result.getData();
                // llmValue 为大模型返回的xml格式的字符串
                String llmValue = llmResultData.get("llmValue");
                return readXmlLlmValue(llmValue);
            } catch (KDBizException e){
                throw e;
            } catch (Exception e) {
                log.error("<任务流问题推荐>大模型生成推荐问题,返回结果处理异常,返回结果:[{}]"
                        ,JSON.toJSONString(result), e);
                // 大模型生成推荐问题返回结果处理异常
                throw new KDBizException(ResManager.loadKDString("大模型生成推荐问题返回结果处理异常",
                        "RecommendNodeApplicationImpl_15095620", "ai-gai-core", new Object[0]));
            }
        }
        // Reached when the result or its error code is null; returning null lets the caller log
        // that no questions were produced and stop.
        log.error("<任务流问题推荐>大模型生成推荐问题,返回结果为空");
        return null;
    }

    /**
     * 读取大模型的推荐问题列表结果xml字符串，获取其中的问题列表
     * 返回结果参考这个示例
     * <questions>
     *     <q1>如何求解一元二次方程？</q1>
     *     <q2>解释PageI18nServiceEx.java 类中 getLangId方法的含义及其作用？</q2>
     *     <q3>解释PageI18nServiceEx.java 类中 initStatisMap 方法所执行的任务具体是什么？</q3>
     * </questions>
     **/
    public List<String> readXmlLlmValue(String llmValue){
        // 由于大模型生成的结果有时会带多余的东西，需要截取，然后再拼接上尾巴
        String formatXmlStr = XML_PREFIX + StringUtils.substringAfter(llmValue, XML_PREFIX);
        // Model replies may wrap the XML in extra text, so everything before the first <questions>
        // and after the first </questions> is dropped and both tags are re-added. For example,
        // "Sure: <questions><q1>A</q1></questions> ok" becomes
        // "<questions><q1>A</q1></questions>". A reply without the opening tag reduces to
        // "<questions></questions>" and yields an empty list.
        formatXmlStr = StringUtils.substringBefore(formatXmlStr,XML_SUFFIX) + XML_SUFFIX;
        List<String> questionList = new ArrayList<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The parser is set to reject DOCTYPE declarations and not to load external entities
            // or XInclude content, because the parsed text comes from model output.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(formatXmlStr));
            Document doc = builder.parse(inputSource);
            // 获取所有的 <q> 元素
            NodeList questions = doc.getElementsByTagName("questions").item(0).getChildNodes();
            // 遍历 <q> 元素并收集其内容
            for (int i = 0; i < questions.getLength(); i++) {
                Node node = questions.item(i);
                // Only element children are read, so whitespace text between <q1>, <q2> and the
                // rest is skipped; tag names are not checked, so any child element counts as a
                // question, in document order.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String questionText = element.getTextContent().trim();
                    questionList.add(questionText);
                }
            }
            return questionList;
        } catch (Exception e) {
            // 大模型返回结果解析异常
            log.error("<任务流问题推荐>大模型生成推荐问题,大模型返回XML格式结果解析异常,返回结果:[{}],格式化后:[{}]",
                    llmValue,formatXmlStr, e);
            // Malformed XML, such as an unclosed q element, is logged with both the raw and the
            // trimmed text and raised as a business exception.
            throw new KDBizException(ResManager.loadKDString("大模型返回XML格式结果解析异常", "RecommendNodeApplicationImpl_15095621", "ai-gai-core", new Object[0]));
        }
    }

    /**
     * 构建大模型调用所需的消息体
     * @param userPrompt 用户自定义提示词
     * @param chunkList 知识库检索内容
     * @param userInput 用户输入
     * @param generateNum 生成问题数量
     * @return 大模型调用所需的消息体
     */
    private LLMMessage buildLlmMessage(String userPrompt, List<JSONArray> chunkList, String userInput, int generateNum,Prompt prompt) {
        // A set merges identical chunk text coming from several knowledge-base nodes; its
        // iteration order is not tied to the order the nodes produced the chunks.
        Set<String> chunkStrSet =  new HashSet<>(20);
        for (JSONArray chunkJsonArr : chunkList) {
            for (int i = 0; i < chunkJsonArr.size(); i++) {
                JSONObject chunkJsonObj = chunkJsonArr.getJSONObject(i);
                String chunkStr = chunkJsonObj.getString("chunk");
                chunkStrSet.add(chunkStr);
            }
        }
        Map<String, String> paramMap = new HashMap<>(8);
        paramMap.put("userInput", userInput);
        // The set's toString, in the form "[a, b]", is the text that replaces {{chunkList}} in the
        // template.
        paramMap.put("chunkList", chunkStrSet.toString());
        paramMap.put("generateNum", String.valueOf(generateNum));
        // The callback message carries the flow id and node id so the model call can be attributed
        // to this node.
        LLMParsedMessage callbackMessage = new LLMActionCallbackMessage();
        callbackMessage.setFlowId(gaiFlow.getId());
        callbackMessage.setNodeId(action.getId());
        LLMMessage llmMessage = new LLMMessage();
        // The user-defined prompt is sent as user input, while the fixed template set in
        // buildPrompt acts as the prompt that receives the parameter map.
        llmMessage.setUserInput(userPrompt);
        llmMessage.setPrompt(prompt);
        // The call is synchronous and not streamed because the whole reply must be present before
        // the XML can be parsed.
        llmMessage.setSync(true);
        llmMessage.setStream(false);
        llmMessage.setParamMap(paramMap);
        llmMessage.setCallbackMessage(callbackMessage);
        return llmMessage;
    }

    /**
     * 构建大模型调用的上下文
     * @param serviceNumber 智能服务编码
     * @return 大模型调用的上下文
     */
    private Prompt buildPrompt(String serviceNumber) {

        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        // A missing or empty service record stops the call with the no-service error.
        if (service == null || service.isEmpty()){
            throw new KDBizException(Errors.getNO_AICC_SERVICE(), new Object[0]);
        }
        String llmNumber = (String)service.get("llm");
        // When the service names no model, the service number itself is tried as the model number.
        if (StringUtils.isBlank(llmNumber)) {
            llmNumber = serviceNumber;
        }
        //根据AIServiceID 获取 模型
        LLM llm = LLM.parse(llmNumber);
        if (llm == null) {
            throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber), new Object[0]);
        }
        Prompt prompt = new Prompt();
        prompt.setId(2002989110637102080L);
        prompt.setServiceNumber(serviceNumber);
        prompt.setLlm(llm);
        // A remember count of 0 keeps earlier conversation turns out of this call.
        prompt.setRemembercount(0);
        String modelParams = action.getModelParams();
        // Custom model parameters from the node switch the style to CUSTOM; otherwise the
        // PRECISION style is used.
        if (StringUtils.isNotEmpty(modelParams)) {
            prompt.setLlmStyle(LlmStyle.CUSTOM);
            prompt.setCustomStyle(modelParams);
        } else {
            prompt.setLlmStyle(LlmStyle.PRECISION);
        }
        prompt.setPrompt(getPromptTemplate());
        // Reference output is turned off for this internal generation call.
        prompt.setReference(false);
        return prompt;
    }

    /**
     * 获取所有的知识库输出参数
     * @param actionList 任务流节点列表
     * @param execution 任务流实例
     * @return 所有的知识库输出参数
     */
    private List<JSONArray> getFlowAllRepoNodeOutput(List<Action> actionList,Execution execution) {
        List<JSONArray> chunkList = new ArrayList<>(20);
        // Every knowledge-base node in the flow is read, whether or not it ran before this node in
        // the current execution.
        for (Action action : actionList) {
            if (action instanceof RepoAction){
                try {
                    // The outputList parameter of the node's output group is read; if it is
                    // absent, get() throws and that node is skipped by the catch below.
                    Object paramValue = getParamManager().getParamValue(execution,
                            action,
                            action.getParamByName(action.getOutputParamGroup(),"outputList").get());
                    String chunkJsonStr = JSON.toJSONString(paramValue);
                    if (StringUtils.isBlank(chunkJsonStr)){
                        continue;
                    }
                    JSONArray chunkJsonArr = JSON.parseArray(chunkJsonStr);
                    chunkList.add(chunkJsonArr);
                } catch (Exception e) {
                    log.error("<任务流问题推荐>获取知识库检索节点的检索结果异常" , e);
                }
            }
        }
        return chunkList;
    }

    /**
     * 请求Aikm服务
     *
     * @param query      用户问题
     * @param datasetIds 知识库id列表
     * @param similarity 最低相似度
     * @param recallTopN 返回问题数量
     * @return 检索结果
     */
    private JSONArray requestKmService(String query, List<Long> datasetIds, float similarity, int recallTopN) {
        try {
            // Retrieval is limited to question content, returning at most recallTopN hits at or
            // above the given similarity.
            return KmServiceHelper.retrieval(query, datasetIds, "Q_CONTENT_ONLY", recallTopN, similarity, false, null);
        } catch (Exception e) {
            // Errors are swallowed and null is returned so a failing retrieval service only means
            // no recommendations rather than a failed flow.
            log.error("<任务流问题推荐>请求AiKM服务获取推荐问题异常", e);
            return null;
        }
    }

}
