/*
 * Runs a task flow's question-recommendation node. When its RecommendAction is enabled, it either
 * retrieves preset questions from QA knowledge repositories through KmServiceHelper, or asks a
 * large model to write them from the user input and the chunks that the flow's repository nodes
 * left in execution memory. invoke hands control to pushRecommendQuestion, which picks the path,
 * turns each result into a map with id, sort, question and source, records a trace log and pushes
 * a non-empty list through PushMsgService. The model path chains buildPrompt, buildLlmMessage, a
 * synchronous HandlerFactory call and readXmlLlmValue. The context, flow and action given to the
 * constructor are shared by every step.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.security.SecureRandom;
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
import kd.ai.gai.core.engine.message.RecommendNodeMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.helper.KmServiceHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.DataArea;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RecommendNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(RecommendNodeApplication.class);

    public static final String READ_QA_REPO = RecommendAction.GenerateWay.QA.getValue();

    public static final String GENERATE_BY_LLM = RecommendAction.GenerateWay.LLM.getValue();

    /**
     * Compared with the code of the handler result's error code; any other code makes
     * getQuestionListByLlm throw.
     */
    public static final String SUCCESS_CODE = "0";

    /**
     * Together with XML_SUFFIX, marks the block that readXmlLlmValue cuts out of the model reply,
     * so it must match the root tag shown in the prompt template.
     */
    public static final String XML_PREFIX = "<questions>";

    public static final String XML_SUFFIX = "</questions>";

    private static String getPromptTemplate() {
        // Fills the seven %s placeholders with line breaks. The {{userInput}}, {{chunkList}} and
        // {{generateNum}} placeholders are filled from the param map built in buildLlmMessage. The
        // sample <questions><q1>… layout is the shape that readXmlLlmValue parses, so changing the
        // tags here means changing the parser too.
        return ResManager.loadKDString("##请根据用户本次的提问: {{userInput}} ,以及回答用户提问时用到的知识: {{chunkList}} 来生成{{generateNum}}个用户最想问且根据知识你可以回答的问题%s##要求:返回的问题格式如下示例中的XML格式%s##返回问题示例%s<questions>%s" +
                "    <q1>问题1</q1>%s" +
                "    <q2>问题2</q2>%s" +
                "    <q3>问题3</q3>%s</questions>", "RecommendNodeApplication_15095602", "ai-gai-core", new Object[]{"\n", "\n", "\n", "\n", "\n", "\n", "\n"});
    }

    /**
     * Used when the action leaves the similarity unset, so requestKmService always receives a
     * non-null threshold.
     */
    public static final Float DEFAULT_SIMILARITY = 0.3F;

    /**
     * Handed to HandlerFactory, PushMsgService and the trace log; gaiFlow supplies the flow id and
     * the list of actions whose repository outputs feed the model prompt.
     */
    private final Context context;

    private final Flow gaiFlow;

    private final RecommendAction action;

    public RecommendNodeApplication(Context context, Flow gaiFlow, RecommendAction action) {
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
    }

    /**
     * The breakpoint hooks and compile do nothing; all of the node's work happens when invoke
     * runs.
     */
    public void onAttachBreakpoint() {
    }

    public void onDetachBreakpoint() {
    }

    public void compile(VariableScope scope) {
    }

    public void invoke(Execution e) {
        pushRecommendQuestion(e);
    }

    /**
     * 推送推荐问题
     *
     * @param execution 任务流执行对象
     */
    private void pushRecommendQuestion(Execution execution) {
        log.info("<任务流问题推荐>开始");
        // 1.校验是否开启问题推荐功能
        Boolean enable = action.getEnable();
        // A null enable flag counts as disabled, so nothing is retrieved, logged to the trace or
        // pushed.
        if (!Boolean.TRUE.equals(enable)) {
            log.info("<任务流问题推荐>未开启问题推荐");
            return;
        }
        DataArea memory = execution.getMemory();
        // 2.获取用户输入
        String userInput = (String) memory.getProperty("VAR_VALUE_0.system.user_input");
        int generateNum = action.getGenerateNum();
        String generateWay = action.getGenerateWay();
        RecommendNodeMessage message = RecommendNodeMessage.buildMessageByAction(action);
        List<Map<String, Object>> questionMapList = Lists.newArrayListWithExpectedSize(generateNum);
        // 3.获取推荐问题
        long startMs = System.currentTimeMillis();

        // Only two generate ways are handled; any other value leaves questionMapList empty, so no
        // trace log is saved and nothing is pushed.
        if (StringUtils.equals(generateWay, READ_QA_REPO)) {
            // 通过AiKM服务获取事先设定好的推荐问题
            // 获取知识库id列表
            List<Long> repoIdList = action.getRepoIdList();
            Float similarity = action.getSimilarity();
            similarity = similarity == null ? DEFAULT_SIMILARITY : similarity;
            // 请求AiKM服务获取推荐问题
            JSONArray resultJsonArr = requestKmService(userInput, repoIdList, similarity, generateNum);
            if (resultJsonArr != null && !resultJsonArr.isEmpty()) {
                for (int i = 0; i < resultJsonArr.size(); i++) {
                    JSONObject resultJsonObj = resultJsonArr.getJSONObject(i);
                    Map<String, Object> questionMap = new HashMap<>(16);
                    // The id is the chunk id and order joined as strings, e.g. chunkId "123" and
                    // order "2" give "1232"; sort reuses the order as an int.
                    questionMap.put("id", resultJsonObj.getString("chunkId") + resultJsonObj.getString("order"));
                    questionMap.put("sort", resultJsonObj.getIntValue("order"));
                    try {
                        JSONObject chunkJsonObj = resultJsonObj.getJSONObject("chunk");
                        String question = chunkJsonObj.getString("Q");
                        questionMap.put("question", question);
                    } catch (Exception e) {
                        String chunk = resultJsonObj.getString("chunk");
                        log.error("<任务流问题推荐>从AiKM服务返回结果的chunk中解析获取问题内容异常,直接使用chunk内容,chunk:[{}]", chunk, e);
                        questionMap.put("question", chunk);
                    }
                    questionMap.put("source", READ_QA_REPO);
                    questionMapList.add(questionMap);
                }
            } else {
                log.info("<任务流问题推荐>请求AiKM服务未获取到可推荐的问题");
            }
            Map<String, String> bizResult = Maps.newHashMapWithExpectedSize(1);
            bizResult.put(ResManager.loadKDString("QA库检索到的问题", "RecommendNodeApplication_15095597", "ai-gai-core", new Object[0]), questionMapList.toString());
            // On this path the trace log is saved even when the repository returned nothing,
            // recording an empty list.
            saveTraceLog(context, gaiFlow, action, message, startMs, bizResult);
        } else if (StringUtils.equals(generateWay, GENERATE_BY_LLM)) {
            // 大模型生成推荐问题
            // 获取大模型的服务编码
            String llmNumber = action.getLlmNumber();
            String userPrompt = action.getUserPrompt();
            // 获取任务流所有知识库节点的输出
            List<JSONArray> chunkList = getFlowAllRepoNodeOutput(gaiFlow.getActions(), memory);
            // 请求大模型生成推荐问题
            List<String> questionList;
            try {
                questionList = getQuestionListByLlm(llmNumber, userPrompt, chunkList, userInput, generateNum);
            } catch (Exception e) {
                log.error("<任务流问题推荐>请求大模型获取推荐问题异常", e);
                return;
            }
            if (questionList == null || questionList.isEmpty()) {
                log.info("<任务流问题推荐>请求大模型未获取到可推荐的问题");
                return;
            }
            // Model questions have no stable key, so each one gets a random long id; these ids
            // differ on every run.
            SecureRandom random = new SecureRandom();
            // The model may return more questions than requested; the loop keeps at most
            // generateNum of them, with sort numbered from 1.
            for (int i = 0; i < questionList.size() && i < generateNum; i++) {
                Map<String, Object> questionMap = new HashMap<>(16);
                questionMap.put("id", random.nextLong());
                questionMap.put("sort", i + 1);
                questionMap.put("question", questionList.get(i));
                questionMap.put("source", GENERATE_BY_LLM);
                questionMapList.add(questionMap);
            }
            Map<String, String> bizResult = Maps.newHashMapWithExpectedSize(1);
            bizResult.put(ResManager.loadKDString("大模型生成的问题", "RecommendNodeApplication_15095598", "ai-gai-core", new Object[0]), questionMapList.toString());
            saveTraceLog(context, gaiFlow, action, message, startMs, bizResult);
        }

        // Both paths reach this point only with a filled or empty list; an empty one is never
        // pushed.
        if (CollectionUtils.isNotEmpty(questionMapList)) {
            PushMsgService.pushRecommendQuestion(context, questionMapList);
        }
    }

    /**
     * 请求大模型，生成推荐问题列表
     *
     * @param llmNumber  大模型服务编码
     * @param userPrompt 用户提示词
     * @param chunkList  知识块列表
     * @param userInput  用户输入
     * @param generateNum 生成数量
     * @return 推荐问列表
     */
    private List<String> getQuestionListByLlm(String llmNumber, String userPrompt, List<JSONArray> chunkList, String userInput, int generateNum) {
        // 构建大模型提示词对象
        Prompt prompt = buildPrompt(llmNumber);
        // 构建大模型消息对象
        LLMMessage llmMessage = buildLlmMessage(userPrompt, chunkList, userInput,  generateNum, prompt);
        // 发送消息并获取返回结果
        Result result = HandlerFactory.runHandler(context, llmMessage);
        // A null result or a result with no error code falls through to return null, which the
        // caller treats like an empty reply.
        if (result != null && result.getErrorCode() != null) {
            if (!StringUtils.equals(result.getErrorCode().getCode(), SUCCESS_CODE)) {
                log.error("<任务流问题推荐>大模型生成推荐问题,返回结果失败,返回结果:[{}]", JSON.toJSONString(result));
                throw new KDBizException(ResManager.loadKDString("大模型生成推荐问题失败:%1$s", "RecommendNodeApplication_15095599", "ai-gai-core", new Object[]{result.getErrorCode().getMessage()}));
            }
            // 处理返回结果
            try {
                Map<String, String> llmResultData = result.getData();
                String llmValue = llmResultData.get("llmValue");
                return readXmlLlmValue(llmValue);
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
                log.error("<任务流问题推荐>大模型生成推荐问题,返回结果处理异常,返回结果:[{}]", JSON.toJSONString(result), e);
                throw new KDBizException(ResManager.loadKDString("大模型生成推荐问题返回结果处理异常", "RecommendNodeApplication_15095600", "ai-gai-core", new Object[0]));
            }
        }
        log.error("<任务流问题推荐>大模型生成推荐问题,返回结果为空");
        return null;
    }

    /**
     * 读取大模型返回的XML格式结果
     *
     * @param xmlString xml字符串
     * @return 解析后的XML里面的问题字符串列表
     */
    public List<String> readXmlLlmValue(String xmlString) {
        // Keeps only the text from the first "<questions>" up to the first "</questions>" and
        // re-adds both tags, dropping any prose around the block. For
        // "Here:<questions><q1>A</q1></questions> ok" it gives
        // "<questions><q1>A</q1></questions>". A reply with no closing tag still gets one, and a
        // reply with no opening tag becomes an empty root, which yields an empty list.
        String formatXmlStr = XML_PREFIX + StringUtils.substringAfter(xmlString, XML_PREFIX);
        formatXmlStr = StringUtils.substringBefore(formatXmlStr, XML_SUFFIX) + XML_SUFFIX;
        List<String> questionList = new ArrayList<>();
        try {
            // 创建DocumentBuilderFactory对象
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Turns on secure processing, rejects any DOCTYPE, and disables external entities,
            // XInclude and entity expansion, so the parser reads only the reply text itself.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            // 创建DocumentBuilder对象
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // 解析XML字符串
            InputSource inputSource = new InputSource(new StringReader(formatXmlStr));
            // 获取文档对象
            Document doc = builder.parse(inputSource);
            // 获取所有子元素
            NodeList questions = doc.getElementsByTagName("questions").item(0).getChildNodes();
            for (int i = 0; i < questions.getLength(); i++) {
                Node node = questions.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    // 获取元素的内容
                    String questionText = element.getTextContent().trim();
                    questionList.add(questionText);
                }
            }
            return questionList;
        } catch (Exception e) {
            // Both the raw reply and the trimmed string are logged, so you can see whether the cut
            // or the XML itself was at fault.
            log.error("<任务流问题推荐>大模型生成推荐问题,大模型返回XML格式结果解析异常,返回结果:[{}],格式化后:[{}]", xmlString, formatXmlStr, e);
            throw new KDBizException(ResManager.loadKDString("大模型返回XML格式结果解析异常", "RecommendNodeApplication_15095601", "ai-gai-core", new Object[0]));
        }
    }


    /**
     * 构建LLM消息对象
     *
     * @param userPrompt 用户提示词
     * @param chunkList 知识列表，类型为List<JSONArray>
     * @param userInput 用户输入
     * @param generateNum 生成数量
     * @param prompt 提示词对象，类型为Prompt
     * @return LLM消息对象
     */
    private LLMMessage buildLlmMessage(String userPrompt, List<JSONArray> chunkList, String userInput,  int generateNum, Prompt prompt) {
        // 创建一个HashSet来存储chunkStr的值
        Set<String> chunkStrSet = new HashSet<>(20);
        // 遍历chunkList，解析并添加到chunkStrSet中
        for (JSONArray chunkJsonArr : chunkList) {
            // Each repository output element must be an object with a "chunk" field. The set drops
            // duplicate chunk text when several repository nodes returned the same chunk, but it
            // does not keep their order.
            for (int i = 0; i < chunkJsonArr.size(); i++) {
                JSONObject chunkJsonObj = chunkJsonArr.getJSONObject(i);
                String chunkStr = chunkJsonObj.getString("chunk");
                chunkStrSet.add(chunkStr);
            }
        }
        // 创建一个HashMap来存储参数
        Map<String, String> paramMap = new HashMap<>(8);
        // 将userInput、chunkList和generateNum添加到paramMap中
        paramMap.put("userInput", userInput);
        // The set's toString gives a bracketed, comma-separated text such as "[a, b]", which is
        // what replaces {{chunkList}} in the template.
        paramMap.put("chunkList", chunkStrSet.toString());
        paramMap.put("generateNum", String.valueOf(generateNum));

        // 创建一个LLMActionCallbackMessage类的实例
        LLMParsedMessage callbackMessage = new LLMActionCallbackMessage();
        // 设置flowId，这里使用了gaiFlow的id
        callbackMessage.setFlowId(gaiFlow.getId());
        // 设置nodeId，这里使用了action的id
        callbackMessage.setNodeId(action.getId());
        // 创建一个LLMMessage类的实例
        LLMMessage llmMessage = new LLMMessage();
        // 设置userInput，这里使用了userPrompt
        llmMessage.setUserInput(userPrompt);
        // 设置prompt，这里使用了传入的prompt对象
        llmMessage.setPrompt(prompt);
        // 设置sync，这里设置为true表示同步调用
        llmMessage.setSync(true);
        // 设置stream，这里设置为false表示不使用流式返回
        llmMessage.setStream(false);
        // 设置paramMap，这里使用了之前创建的HashMap
        llmMessage.setParamMap(paramMap);
        // 设置callbackMessage，这里使用了之前创建的LLMActionCallbackMessage类的实例
        llmMessage.setCallbackMessage(callbackMessage);
        // 返回llmMessage对象
        return llmMessage;
    }

    /**
     * 构建Prompt对象
     *
     * @param serviceNum 服务编号
     * @return Prompt对象
     * @throws KDBizException 当没有找到对应的AICC服务或者没有找到对应的LLM服务时抛出异常
     */
    private Prompt buildPrompt(String serviceNum) {
        // 查询AICC服务信息
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNum);
        if (service != null && !service.isEmpty()) {
            // 获取LLM服务编号
            String llmNumber = (String) service.get("llm");
            // An AICC service with no "llm" entry falls back to treating the service number itself
            // as the LLM code.
            if (StringUtils.isBlank(llmNumber)) {
                llmNumber = serviceNum;
            }
            // 解析LLM服务
            LLM llm = LLM.parse(llmNumber);
            if (llm == null) {
                // 没有找到对应的LLM服务，抛出异常
                throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
            }
            // 创建Prompt对象
            Prompt prompt = new Prompt();
            prompt.setId(2002989110637102080L);
            // 设置服务编号
            prompt.setServiceNumber(serviceNum);
            // 设置LLM服务
            prompt.setLlm(llm);
            // 设置记忆次数
            prompt.setRemembercount(0);
            // 设置LLM风格
            prompt.setLlmStyle(LlmStyle.PRECISION);
            // 获取提示模板
            String promptTemplate = getPromptTemplate();
            // 设置提示模板
            prompt.setPrompt(promptTemplate);
            // 设置是否需要参考资料
            prompt.setReference(false);
            return prompt;
        }
        // 没有找到对应的AICC服务，抛出异常
        throw new KDBizException(Errors.getNO_AICC_SERVICE());
    }


    /**
     * Collects the outputs of every RepoAction in the flow, reading memory key
     * "VAR_VALUE_<id>.outputList"; for a node with id 5 that is "VAR_VALUE_5.outputList". Nodes
     * with no or blank output are skipped, and a non-JSON output makes parseArray throw, which
     * propagates out of pushRecommendQuestion because it is called outside the try.
     */
    private List<JSONArray> getFlowAllRepoNodeOutput(List<Action> actionList, DataArea memory) {
        List<JSONArray> chunkList = new ArrayList<>(20);
        for (Action action : actionList) {
            if (action instanceof RepoAction) {
                // 获取当前节点id
                int repoNodeId = action.getId();
                // 获取节点输出
                String chunkOutput = (String) memory.getProperty("VAR_VALUE_" + repoNodeId + ".outputList");
                if (StringUtils.isBlank(chunkOutput)) {
                    continue;
                }
                JSONArray chunkJsonArr = JSON.parseArray(chunkOutput);
                chunkList.add(chunkJsonArr);
            }
        }
        return chunkList;
    }

    /**
     * 请求AiKM服务，检索推荐问题
     *
     * @param query        查询字符串
     * @param repoIdList   知识库ID列表
     * @param similarity   相似度阈值
     * @param generateNum  检索的问题数量
     * @return 检索结果，异常时返回null
     */
    private JSONArray requestKmService(String query, List<Long> repoIdList, float similarity, int generateNum) {
        try {
            // 调用AiKM服务，检索问题列表
            return KmServiceHelper.retrieval(query, repoIdList, "Q_CONTENT_ONLY", generateNum, similarity, false, null);
        } catch (Exception e) {
            // 记录异常日志
            log.error("<任务流问题推荐>请求AiKM服务获取推荐问题异常", e);
            // 返回null
            return null;
        }
    }
}
