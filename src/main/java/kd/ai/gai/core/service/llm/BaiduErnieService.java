/*
 * Adapts the prompt and response model to the Baidu ERNIE chat format. buildPrompt makes a
 * BaiduLlmParam with no system message: the filled template and retrieval context form a prefix
 * joined onto the current user input. History is added newest-first as alternating assistant and
 * user turns under a character budget, then the list is reversed into chronological order.
 * getResult reads one streamed chunk or a whole reply from the top-level result and function_call
 * fields. getTokenCount estimates tokens from English word and Chinese character counts.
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
import kd.ai.gai.core.domain.llm.BaiduLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 *友商百度ernie接口服务
 */
public class BaiduErnieService extends LlmService<BaiduLlmParam> {

    private static final Log logger = LogFactory.getLog(BaiduErnieService.class);

    public BaiduErnieService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * Returns messages oldest-first, ending with the current user message, which carries the
     * system prefix. The history list passed in is reversed in place.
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
        BaiduLlmParam baiduLlmParam = new BaiduLlmParam(promptBuildParam.getLlmStyle(),customParamJson);// 提问内容
        baiduLlmParam.setStream(stream);
        baiduLlmParam.setUser_id(user);
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);

        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent=fillVariable(systemPromptTemplate,chunkList,variableMap);

        String context=getContext(reference,systemContent,chunkList,getTokenCount(userInput)+getTokenCount(systemContent));

        // With a null reference, the context is appended to the system content instead of getting
        // its own message as in the Azure service. Otherwise the context alone is used.
        systemContent=   reference==null?systemContent+context:context;
        // The localized template adds a trailing user-question label. The Java literal "\\n"
        // appends a backslash followed by the letter n, two characters, before that label.
        systemContent = ResManager.loadKDString("%1$s#用户问题：", "BaiduErnieService_0", "ai-gai-core", new Object[]{systemContent + "\\n"});

        // Counts characters only. Exceeding the limit is logged here, and the same total caps the
        // history added below.
        int total = userInput.length() + systemContent.length() ;
        if(total >getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();// 提问内容

        // Input of the form "functioncall&name&args" becomes a named user message whose content is
        // the args part; it needs at least three "&"-separated parts.
        if(userInput.startsWith("functioncall")){
            String name=userInput.split("&")[1];//函数名称
            userInput=userInput.split("&")[2];//函数入参
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
            messageItem4AzureBaiduTencentXf.setName(name);
        }else{
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        }

        messageItem4AzureBaiduTencentXf.setContent(userInput);
        list.add(messageItem4AzureBaiduTencentXf);

        // Entries are read newest first, and each may add its assistant reply followed by its user
        // text, since the list is built backwards. Example: after the current input, entry
        // {user:"Q2", assistant:"A2"} adds A2 then Q2. The loop stops at the first repeated role
        // or when the character total passes the limit.
        if (history != null && !history.isEmpty()) {
            Collections.reverse(history);
            // 添加历史消息
            for (UserHistoryMessage item : history) {
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                // lastRole is read once per item, before this item's assistant reply is appended.
                // The user check below therefore reads the role of the current last message instead.
                LlmRole lastRole = lastItem.getRole();
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (LlmRole.assistant == lastRole) {
                        break;
                    }
                    // An assistant reply is added only directly after a user message.
                    if(list.isEmpty()||list.get(list.size()-1).getRole()==LlmRole.user){
                        total = total + item.getAssistant().length();
                        if (total > getInputLimit()) {
                            break;
                        }
                        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                        messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                        messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                        list.add(messageItem4AzureBaiduTencentXf);
                    }

                }
                // User text is checked against the message just appended, so it follows this
                // entry's assistant reply. An entry with only user text ends the loop when the
                // last message is a user turn.
                if (StringUtils.isNotEmpty(item.getUser())) {
                    if (LlmRole.user == list.get(list.size() - 1).getRole()) {
                        break;
                    }
                    if(!list.isEmpty()&& list.get(list.size()-1).getRole()==LlmRole.assistant){
                        total = total + item.getUser().length();
                        if (total > getInputLimit()) {
                            break;
                        }
                        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                        // Stored function-call turns are split like the current input and give a
                        // named user message.
                        if(item.getUser().startsWith("functioncall")){
                            String input=item.getUser().split("&")[2];//函数入参
                            String name=item.getUser().split("&")[1];//函数名称
                            messageItem4AzureBaiduTencentXf.setName(name);//函数名
                            messageItem4AzureBaiduTencentXf.setContent(input);//函数 入参
                        }else{
                            messageItem4AzureBaiduTencentXf.setContent(item.getUser());
                        }
                        list.add(messageItem4AzureBaiduTencentXf);
                    }
                }
            }
        }


        // The prefix is joined with a space to element 0, the current user input, which becomes
        // the last message after reversal.
        if(StringUtils.isNotEmpty(systemContent)){
            MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXfFirst=list.get(0);
            messageItem4AzureBaiduTencentXfFirst.setContent(systemContent+" "+messageItem4AzureBaiduTencentXfFirst.getContent());
        }

        Collections.reverse(list);
        baiduLlmParam.setMessages(list);
        // Function definitions from the "function" variable are passed through unchanged as a JSON
        // array, without the type wrapper the Azure service adds.
        String tools =variableMap.get("function");
        JSONArray function=new JSONArray();
        if(tools!=null&&tools.length()>0) {
            JSONArray jsonArray=JSONArray.parseArray(tools);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject tool=jsonArray.getJSONObject(i);
                function.add(tool);
            }
            baiduLlmParam.setFunctions(function);
        }
        return baiduLlmParam;
    }

    /**
     * Stream mode gives empty content for empty input and strips a "data:" prefix to the first
     * "{". A function_call is returned as "function_call&" plus its JSON text, and result holds
     * the text fragment. "[DONE]" returns without content, and anything else throws KDBizException
     * naming the model number.
     */
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean  stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        boolean searchInfo=false;
        ModelResult modelResult=new ModelResult();
        if(stream) {//流式输出
            if(StringUtils.isEmpty(result)){
                modelResult.setContent("");
                return modelResult;
            }
            result= result.startsWith( "data:")?result.indexOf( "{")!=-1?result.substring( result.indexOf( "{")):result:result;

            if(JSONPath.contains(result,  "$.usage")){
                Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);
            }
            if(JSONPath.contains(result,  "$.function_call")){
                String msg = JSONPath.read(result, "$.function_call", String.class);
                modelResult.setContent(msg==null?"":"function_call&"+msg);
                return modelResult;
            }
            if(JSONPath.contains(result,  "$.result")){
                String msg = JSONPath.read(result, "$.result", String.class);
                modelResult.setContent(msg==null?"":msg);
                return modelResult;
            }
            if(kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result,"[DONE]")){
                return modelResult;
            }
            throw new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "BaiduErnieService_1", "ai-gai-core", new Object[]{getLlm().getNumber(), result}));
        }

        //非流式输出
        if(JSONPath.contains(result,  "$.usage")){
            Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
            modelResult.setPromptTokens(input_tokens);
            Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
            modelResult.setCompletionTokens(output_tokens);
            Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
            modelResult.setTotalTokens(total_tokens);
        }

        // Non-streamed replies return the function_call JSON text without the stream-mode prefix,
        // otherwise the result text, or else throw.
        if(JSONPath.contains(result,  "$.function_call")){
            String msg = JSONPath.read(result, "$.function_call", String.class);
            modelResult.setContent(msg ==null  ? "" : msg);
            return modelResult;
        }else if(JSONPath.contains(result,  "$.result")){
            modelResult.setContent(JSONPath.read(result, "$.result", String.class));
        }else {
            throw new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "BaiduErnieService_1", "ai-gai-core", new Object[]{getLlm().getNumber(), result}));
        }


        return modelResult;
    }


    /**
     * Each English word counts as 1.3 tokens, rounded up over the total, plus one token per
     * Chinese character. Example: 10 words and 5 characters give ceil(13.0)+5 = 18, and 3 words
     * alone give ceil(3.9) = 4.
     */
    public int getTokenCount(String text) {
       return (int) Math.ceil(GaiUtils.countEnglishWords(text)*1.3)+GaiUtils.countChineseCharacters(text);
    }
    /**
     * Defaults for the style come from a freshly built BaiduLlmParam.
     */
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        BaiduLlmParam baiduLlmParam=new BaiduLlmParam();
        return baiduLlmParam.getDefaultTypeParam(llmStyle);
    }

}
