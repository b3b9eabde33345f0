/*
 * Adapts the platform's prompt and response model to the Azure OpenAI chat format. buildPrompt
 * turns a PromptBuildParam into an AzureLlmParam: it fills the system template, obtains retrieval
 * context from the inherited getContext, and collects messages newest-first under a character
 * budget. It then reverses them into chronological order and attaches function tools. getResult
 * parses one streamed chunk or a whole non-streamed reply into a ModelResult, carrying token usage
 * and either text or tool-call data. getTokenCount supplies the token estimate used while building
 * prompts.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.TokenUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * azure openai接口服务
 */
public class Azure40Service extends LlmService<AzureLlmParam> {

    private static final Log logger = LogFactory.getLog(Azure40Service.class);

    public Azure40Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * Returns messages oldest to newest: the main system message first, then a separate context
     * system message when reference is null and context is non-empty, then alternating history,
     * and last the current user input. The history list passed in is reversed in place.
     */
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        String user = promptBuildParam.getUser();
        boolean  stream = promptBuildParam.isStream();
        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        String customParamJson = promptBuildParam.getCustomParamJson();

        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());

        AzureLlmParam azureGptParam = new AzureLlmParam(promptBuildParam.getLlmStyle(),customParamJson);
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);

        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);

        // A missing variable map is replaced so that the later lookup of the "function" tools
        // entry works.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent=fillVariable(systemPromptTemplate,chunkList,variableMap);
        // getContext receives the chunks together with the combined token count of the user input
        // and the filled system prompt.
        String context=getContext(reference,systemContent,chunkList,getTokenCount(userInput)+getTokenCount(systemContent));
        // With no reference flag the context is sent as its own system message. Otherwise the
        // system content becomes whatever getContext returned.
        systemContent=   reference==null?systemContent:context;
        String tools =variableMap.get("function");
        // tokenCount accumulates the input-token estimate stored through setInPutToken; each
        // message content is added to it as the message is appended.
        int tokenCount=  getTokenCount(systemContent)+getTokenCount(context);

        // total counts characters, not tokens. Exceeding getInputLimit here only logs, but the
        // same running total later caps how much history is added.
        int total = userInput.length() + systemContent.length() + context.length();
        if(total >getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }

        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();// 提问内容

        // Input shaped like "functioncall&getWeather&{args}" is split on "&": part 1 becomes the
        // message name and part 2 the content. Text after a further "&" is dropped, and at least
        // three parts are required.
        if(userInput.startsWith("functioncall")){
            String name=userInput.split("&")[1];//函数名称
            userInput=userInput.split("&")[2];//函数入参
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
            messageItem4AzureBaiduTencentXf.setName(name);
        }else{
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        }

        messageItem4AzureBaiduTencentXf.setContent(userInput);

        // When images are attached, the token estimate counts the JSON text of the image array
        // instead of the user text.
        if(promptBuildParam.getUserImages()!=null&&promptBuildParam.getUserImages().size()>0) {
            messageItem4AzureBaiduTencentXf.setUserImages(promptBuildParam.getUserImages());
            tokenCount=tokenCount+getTokenCount(promptBuildParam.getUserImages().toJSONString());
        }else {
            tokenCount=tokenCount+getTokenCount(userInput);
        }

        list.add(messageItem4AzureBaiduTencentXf);

        // Messages are gathered newest-first: the current input is already element 0, and
        // reversing history makes its latest entry come next. Each entry contributes its assistant
        // reply or, when that is empty, its user text.
        if (history != null && !history.isEmpty()) {
            Collections.reverse(history);
            // 添加历史消息
            for (UserHistoryMessage item : history) {
                // Roles must alternate. Meeting the same role as the last appended message stops
                // the loop, as does the character total passing the limit, so the oldest history
                // is dropped first. Example: with limit 4000 and total 3900, a 150-character reply
                // makes 4050 and ends the loop.
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (LlmRole.assistant == lastRole) {
                        break;
                    }
                    total = total + item.getAssistant().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount=tokenCount+  getTokenCount(item.getAssistant());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                    list.add(messageItem4AzureBaiduTencentXf);
                } else {
                    if (LlmRole.user == lastRole) {
                        break;
                    }
                    total = total + item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount=tokenCount+ getTokenCount(item.getUser());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    // Earlier user turns are wrapped in "########" markers, unlike the current
                    // input.
                    messageItem4AzureBaiduTencentXf.setContent("########" +item.getUser()+"########");
                    list.add(messageItem4AzureBaiduTencentXf);
                }
            }
        }

        // This message is appended before the main system message, so after the reversal it sits
        // second.
        if(reference==null&&!StringUtils.isEmpty(context)){
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }

        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);
        // Reversing gives chronological order, with the main system message first and the current
        // user input last.
        Collections.reverse(list);
        azureGptParam.setInPutToken(tokenCount);
        azureGptParam.setMessages(list);

        // The "function" variable must be a JSON array of objects. Each object is wrapped as
        // {"type":"function","function":tool}, and tools are set only when that string is
        // non-empty.
        JSONArray function=new JSONArray();
        if(tools!=null&&tools.length()>0) {
            JSONArray jsonArray=JSONArray.parseArray(tools);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject tool=jsonArray.getJSONObject(i);
                JSONObject type= new JSONObject();
                type.put("type","function");
                type.put("function",tool);
                function.add(type);
            }
            azureGptParam.setTools(function);
        }
        return azureGptParam;
    }

    /**
     * Stream mode returns at the first matching case. It gives empty content for empty input, for
     * content-filter header chunks and for empty choices. A "[DONE]" chunk returns without setting
     * content, and an unrecognised chunk throws KDBizException carrying the raw text.
     */
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean  stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult=new ModelResult();
        if( stream) {//流式输出
            if(StringUtils.isEmpty(result)){
                modelResult.setContent("");
                return modelResult;
            }
            // Server-sent event lines such as "data: {...}" are cut to start at the first "{";
            // other input is parsed as is.
            result= result.startsWith( "data:")?result.indexOf( "{")!=-1?result.substring( result.indexOf( "{")):result:result;

            // Usage counters are copied whenever present, whichever content case follows.
            if(JSONPath.contains(result,  "$.usage")){
                Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);
            }

            if(JSONPath.contains(result,  "$.prompt_filter_results")){//首行 中途请求，进入敏感字校验
                modelResult.setContent("");
                return modelResult;
            }

            if(JSONPath.contains(result,  "$.choices")){

                int size = JSONPath.read(result, "$.choices.size()", int.class);
                if(size==0) {
                    modelResult.setContent("");
                    return modelResult;
                }
            }
            // When content is null, tool-call deltas are encoded as text. A chunk with a name
            // yields "function.name&getWeather", and a chunk with argument text yields
            // "function.arguments&" plus that text. A chunk carrying both concatenates them, name
            // first.
            if(JSONPath.contains(result,  "$.choices[0].delta")){
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                if(msg ==null&&JSONPath.contains(result,  "$.choices[0].delta.tool_calls[0]")&&JSONPath.contains(result,  "$.choices[0].delta.tool_calls[0].function")){
                    if(msg ==null&&JSONPath.contains(result,  "$.choices[0].delta.tool_calls[0].function.name")){
                        msg = JSONPath.read(result, "$.choices[0].delta.tool_calls[0].function.name", String.class);
                        if(msg!=null){
                            msg ="function.name&"+msg;
                        }
                    }
                    if(JSONPath.contains(result,  "$.choices[0].delta.tool_calls[0].function.arguments")){
                        String msgArguments = JSONPath.read(result, "$.choices[0].delta.tool_calls[0].function.arguments", String.class);
                        if(msgArguments!=null&&msgArguments.length()>0){
                            msg =(msg!=null?msg:"")+"function.arguments&"+msgArguments;
                        }
                    }
                }

                modelResult.setContent(msg==null?"":msg);
                return modelResult;
            }

            if(kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result,"[DONE]")){
                return modelResult;
            }
            // Choices without a delta are treated as an empty chunk rather than an error.
            if(JSONPath.contains(result,  "$.choices")){
                modelResult.setContent("");
                return modelResult;
            }
            throw new KDBizException(ResManager.loadKDString("azure40返回结果不正确:%1$s", "Azure40Service_0", "ai-gai-core", new Object[]{result}));
        }//非流式输出
        // Non-streamed replies read usage the same way and then take the complete message.
        if(JSONPath.contains(result,  "$.usage")){
            Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
            modelResult.setPromptTokens(input_tokens);
            Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
            modelResult.setCompletionTokens(output_tokens);
            Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
            modelResult.setTotalTokens(total_tokens);
        }

        // A tool call takes precedence over text: the first tool_calls entry is returned as its
        // JSON text, without the prefixes used in stream mode.
        if(JSONPath.contains(result,  "$.choices[0].message.tool_calls[0]")){
            String msg = JSONPath.read(result, "$.choices[0].message.tool_calls[0]", String.class);
            modelResult.setContent(msg ==null  ? "" : msg);
            return modelResult;
        }else if(JSONPath.contains(result,  "$.choices[0].message.content")){
            modelResult.setContent(JSONPath.read(result, "$.choices[0].message.content", String.class));
        }else {
            throw new KDBizException(ResManager.loadKDString("azure40返回结果不正确:%1$s", "Azure40Service_0", "ai-gai-core", new Object[]{result}));
        }

        return modelResult;
    }

    /**
     * Used both for the prompt budget passed to getContext and for the reported input-token
     * estimate.
     */
    public int getTokenCount(String text) {
        return TokenUtil.c100Tokenizer.countTokens(text);
    }

    /**
     * Defaults for the style come from a freshly built AzureLlmParam.
     */
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        AzureLlmParam azureLlmParam=new AzureLlmParam();
        return azureLlmParam.getDefaultTypeParam(llmStyle);
    }

}
