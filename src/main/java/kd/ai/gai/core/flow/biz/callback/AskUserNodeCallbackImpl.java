/*
 * Completes an ask-user node when the user's answer comes back. It turns the reply into the node's
 * output parameters, records chosen options as a user chat message, and reopens the flow's message
 * gate. Confirmed options take priority over a free chat message. The output layout follows
 * whichever output parameters the node declares: user_response, optionId with optionContent, or
 * askUser_output. Option text is resolved through getOptionParamValue, either from a dynamic list
 * parameter or from a per-option parameter.
 */
package kd.ai.gai.core.flow.biz.callback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public final class AskUserNodeCallbackImpl extends AbstractNodeCallBack<AskUserAction> {
    private static final Log log = LogFactory.getLog(AskUserNodeCallbackImpl.class);

    public AskUserNodeCallbackImpl(Context context, Flow gaiFlow, AskUserAction action) {
        super(context, gaiFlow, action);
    }

    /**
     * Throws KDBizException if the session context or the flow is no longer cached; otherwise
     * returns true.
     */
    @Override
    public boolean onInject(Execution e, Object params) {
        // params must be an AskUserCallbackMessage; any other type fails this cast with
        // ClassCastException.
        AskUserCallbackMessage callbackMessage = (AskUserCallbackMessage) params;
        // This cached context, not the inherited field, supplies the session, skill and message
        // settings for the inserted chat message. The gate is opened with the inherited context's
        // session id.
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        if (context == null) {
            log.error("会话ID（{}）的上下文不存在，有可能被清除", callbackMessage.getChatSessionId());
            throw new KDBizException(Errors.getFlowContextIsNull(String.format("chat sessionid:%s flowId:%s", callbackMessage.getChatSessionId(), callbackMessage.getFlowId())));
        }
        Flow flow = FlowCacheData.getFlowById(callbackMessage.getChatSessionId(), callbackMessage.getFlowId());
        if (flow == null) {
            log.error("无法找到流程ID（{}）的缓存信息，有可能被清除", callbackMessage.getFlowId());
            throw new KDBizException(Errors.flowInstanceNotExisted(callbackMessage.getFlowId()));
        }

        Map<String, String> outData = new HashMap<>();
        ChatMessage chatMessage = callbackMessage.getChatMessage();
        List<String> confirmOptions = callbackMessage.getConfirmOptions();
        // A non-empty option list takes this branch even when a chat message is also present.
        if (confirmOptions != null && !confirmOptions.isEmpty()) {
            List<String> messageContentList = new ArrayList<>(confirmOptions.size());

            // The node's declared output parameters decide the shape of outData. If neither layout
            // matches, nothing is stored, but the message is still inserted with empty text.
            Map<String, ParamDefinition> outputParams = action.getParams().get(action.getOutputParamGroup());
            // 如果有user_response参数, 存储所选选项的id和内容列表
            if (outputParams.containsKey("user_response")) {
                // Each confirmed option becomes one entry, and the array is stored as a JSON
                // string. For example, options "a" and "b" give
                // [{"optionId":"a","optionContent":...},{"optionId":"b","optionContent":...}].
                JSONArray userResponse = new JSONArray();
                for (String confirmOption : confirmOptions) {
                    JSONObject option = new JSONObject();
                    option.put("optionId", confirmOption);
                    String confirmOptionContent = getOptionParamValue(e, confirmOption);
                    messageContentList.add(confirmOptionContent);
                    option.put("optionContent", confirmOptionContent);
                    userResponse.add(option);
                }
                // 转为字符串存储
                outData.put("user_response", userResponse.toJSONString());
            } else if (outputParams.containsKey("optionId") && outputParams.containsKey("optionContent")) {
                // 只保存返回的第一个选项
                String optionId = confirmOptions.get(0);
                // Only the first confirmed option is kept in this layout, so the chat message
                // carries one content.
                outData.put("optionId", optionId);
                String confirmOptionContent = getOptionParamValue(e, optionId);
                messageContentList.add(confirmOptionContent);
                outData.put("optionContent", confirmOptionContent);
            }
            // The message text is the option contents joined by commas. It is inserted as a USER
            // message whose config is flagged through setAskUser.
            MessageConfig messageConfig = new MessageConfig();
            messageConfig.setAskUser(true);
            MessageService.insertMessage(context.getChatSessionId(), String.join(",", messageContentList), "", messageConfig.toString(), context.getCurrentSkill(), ChatMessageTypeEnum.USER, context.messageIsEnable());
        } else if (chatMessage != null) {
            // Values from the message's parameter map are copied only for names that match
            // declared output parameters.
            if (chatMessage.getInParaMap() != null && !chatMessage.getInParaMap().isEmpty()) {
                Map<String, String> inData = chatMessage.getInParaMap();

                List<ParamDefinition> outputParamDefs = action.getOutputParams();
                for (ParamDefinition paramDef : outputParamDefs) {
                    if (inData.containsKey(paramDef.getName())) {
                        outData.put(paramDef.getName(), inData.get(paramDef.getName()));
                    }
                }
            }
            String userInput = chatMessage.getUserInput();
            Map<String, ParamDefinition> outputParams = action.getParams().get(action.getOutputParamGroup());
            // Free text goes to askUser_output when that output exists and the text is non-empty.
            // Otherwise it is wrapped as an option with the fixed id userInput.
            if (outputParams.containsKey("askUser_output") && StringUtils.isNotEmpty(userInput)) {
                outData.put("askUser_output", chatMessage.getUserInput());
            } else if (outputParams.containsKey("user_response")) {
                JSONArray userResponse = new JSONArray();
                JSONObject option = new JSONObject();
                option.put("optionId", "userInput");
                option.put("optionContent", userInput);
                userResponse.add(option);
                outData.put("user_response", userResponse.toJSONString());
            } else if (outputParams.containsKey("optionId") && outputParams.containsKey("optionContent")) {
                outData.put("optionId", "userInput");
                outData.put("optionContent", chatMessage.getUserInput());
            }
        }
        // Outputs are written before the gate for this session and flow is opened.
        setOutputParams(e, outData);
        FlowMessageSystem.openGate(this.context.getChatSessionId(), gaiFlow.getId());
        return true;
    }

    /**
     * Returns an empty string instead of the inherited representation.
     */
    @Override
    public String toString() {
        return "";
    }

    /**
     * Returns "" when the node has no option parameters, or when a static option id has no
     * matching parameter.
     */
    private String getOptionParamValue(Execution e, String confirmOption) {
        Map<String, ParamDefinition> optionParams = action.getParams().get(action.getOptionParamGroup());
        if (optionParams == null || optionParams.isEmpty()) {
            return "";
        }
        String optionSource = action.getOptionSource();
        // For dynamic options the first option parameter supplies both lists: names read from the
        // path given by its name, and contents from its own value. The confirmed option's position
        // among the names picks the content, so names [x, y] with option y gives contents[1].
        if ("dynamic".equals(optionSource)) {
            ParamDefinition optionParam = optionParams.values().iterator().next();
            String optionNameSource = optionParam.getName();
            List<String> optionNameList = (List<String>) optionParam.narrow(getParamManager().getParamValueByPath(e, ParamPathHelper.parseFullPath(optionNameSource)));
            int index = optionNameList.indexOf(confirmOption);
            ParamDefinition param = optionParams.values().iterator().next();
            List<String> optionContentList = (List<String>) optionParam.narrow(getParamManager().getParamValue(e, action, param));
            return optionContentList.get(index);
        }
        // Static options are parameters keyed by option id, and the matching parameter's value is
        // returned as text.
        if (optionParams.containsKey(confirmOption)) {
            return getParamManager().getParamValue(e, action, optionParams.get(confirmOption)).toString();
        }
        return "";
    }
}
