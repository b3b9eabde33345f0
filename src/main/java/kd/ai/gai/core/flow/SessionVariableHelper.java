/*
 * Lets a flow configuration form pick and check a session variable that serves as chat history
 * context. Candidates come from the session-group parameters of the flow's start node. Only an
 * array of objects with exactly the properties "role" and "content" qualifies. The same shape test
 * runs again when a saved reference is validated. Validation has two stages: one reads form model
 * values to require a choice, and the other reads the flow to confirm that the named variable
 * still exists and still has that shape.
 */
package kd.ai.gai.core.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.enuz.process.LLMContextSource;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SessionVariableHelper {

    private final static Log log = LogFactory.getLog(SessionVariableHelper.class);
    public final static String SESSION_GROUP = "session";
    private final static String SYSTEM = "ai-gai-core";

    /**
     * Turns each qualifying session-group parameter of the action into a combo item. A parameter
     * qualifies when it is an array, its item definition is an ObjectParamDefinition, and that
     * item has exactly two properties, both matching "role" or "content"; for example, [role,
     * content] passes while [role, content, time] fails on size 3.
     */
    private static List<ComboItem> getVariableForHistory(Action action){
        List<ComboItem> list = new ArrayList<>();

        // A null group list leaves the result empty rather than failing.
        List<ParamDefinition> paramByGroup = action.getParamByGroup(SESSION_GROUP);
        if(paramByGroup != null){
            for(ParamDefinition paramDefinition : paramByGroup){
                if(paramDefinition.getType().isArray()){
                    ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
                    if(arrayParamDefinition.getItemDefinition() instanceof ObjectParamDefinition) {
                        ObjectParamDefinition itemDefinition = (ObjectParamDefinition) arrayParamDefinition.getItemDefinition();
                        if (itemDefinition != null) {
                            List<ParamDefinition> properties = itemDefinition.getProperties();
                            // Requiring size 2 before the filter also requires 2 matches, so no
                            // extra property can slip through.
                            if (properties != null && properties.size() == 2) {
                                List<ParamDefinition> collect = properties.stream().filter(property -> property.getName().equals("role") || property.getName().equals("content")).collect(Collectors.toList());
                                if (collect.size() == 2) {
                                    ComboItem comboItem = new ComboItem();
                                    // The caption shows the display name, but the stored value is
                                    // the parameter name, which the flow-level validation later
                                    // matches by name.
                                    comboItem.setCaption(new LocaleString(paramDefinition.getDisplayName()));
                                    comboItem.setValue(paramDefinition.getName());
                                    list.add(comboItem);
                                }
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * 是否是声明会话变量的表单
     * @param view
     * @return
     */
    public static Boolean isSessionVariableForm(IFormView view) {
        // With no show parameter the form id is empty, which never equals the setvar form id, so
        // the result is false.
        String formId = view.getFormShowParameter() != null ? view.getFormShowParameter().getFormId() : "";
        if ("gai_flow_config_setvar".equals(formId)) {
            return true;
        }
        return false;
    }

    /**
     * 获取当前流程中入参中group为session的参数
     * @param flow
     * @return
     */
    public static List<ParamDefinition> getParamBySessionGroup(Flow flow) {
        // Only the start node's parameters count, so session variables are those the flow declares
        // as inputs.
        Start start = flow.getStart();
        return start.getParamByGroup(SESSION_GROUP);
    }

    /**
     * 获取会话变量说明
     * @return
     */
    public static String getSessionEnvironmentDesc() {
        return ResManager.loadKDString("会话变量", "SessionVariableHelper_0", SYSTEM);
    }

    /**
     * 提供可用的【会话变量】供选择
     * @param view
     * @param contextSessionVariableKey
     */
    public static void initContextSessionVariableComboItems(IFormView view,Flow flow,String contextSessionVariableKey) {
        // The items replace the combo's current list; if no parameter qualifies, the combo is left
        // with no choices.
        List<ComboItem> comboItems = getVariableForHistory(flow.getStart());
        ComboEdit llmComboEdit = view.getControl(contextSessionVariableKey);
        llmComboEdit.setComboItems(comboItems);
    }

    /**
     * 上下文来源选择自定义会话变量时该字段不能为空。
     * @param model
     * @param enableChatMsgKey
     * @param contextSourceKey
     * @param contextSessionVariableKey
     * @return
     */
    public static Optional<String> getSessionVariableValidateInfo(IDataModel model,String enableChatMsgKey,String contextSourceKey,String contextSessionVariableKey) {
        // Produces a message only when chat history is enabled, the source code equals
        // session_variable_history's code, and no variable is chosen; otherwise the Optional is
        // empty.
        Boolean enableChatMsg = (Boolean) model.getValue(enableChatMsgKey);
        //上下文来源
        String contextSource = (String) model.getValue(contextSourceKey);
        String contextSessionVariable = (String) model.getValue(contextSessionVariableKey);
        if (enableChatMsg && contextSource.equals(LLMContextSource.session_variable_history.getCode()) && StringUtils.isEmpty(contextSessionVariable)) {
            return Optional.of(ResManager.loadKDString("上下文来源选择自定义会话变量时上下文信息不能为空。", "SessionVariableHelper_1", SYSTEM));
        }
        return Optional.empty();
    }


    /**
     * 上下文信息引用的会话变量不存在。
     * 上下文信息引用的会话变量结构发生变化。
     * @param flow
     * @param enableChatMsg
     * @param contextSource
     * @param contextSessionVariable
     * @return
     */
    public static String getSessionVariableValidateInfo(Flow flow,boolean enableChatMsg,LLMContextSource contextSource,String  contextSessionVariable) {
       // Runs only for the history source with a name present; an empty name is left to the
       // form-level check, and an empty string means no problem.
       if(enableChatMsg && contextSource == LLMContextSource.session_variable_history && StringUtils.isNotEmpty(contextSessionVariable)){
           List<ParamDefinition> paramByGroup = getParamBySessionGroup(flow);
           Optional<ParamDefinition> any = paramByGroup.stream().filter(definition -> definition.getName().equals(contextSessionVariable)).findAny();
           if(!any.isPresent()) return ResManager.loadKDString("上下文信息引用的会话变量不存在。", "SessionVariableHelper_2", SYSTEM);
           ParamDefinition paramDefinition = any.get();
           // Starts as true so that failing any step of the shape test below reports a structure
           // change.
           boolean isChangeStruct = true;
           if(paramDefinition.getType().isArray()){
               ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
               if(arrayParamDefinition.getItemDefinition() instanceof ObjectParamDefinition) {
                   ObjectParamDefinition itemDefinition = (ObjectParamDefinition) arrayParamDefinition.getItemDefinition();
                   if (itemDefinition != null) {
                       List<ParamDefinition> properties = itemDefinition.getProperties();
                       if (properties != null && properties.size() == 2) {
                           List<ParamDefinition> collect = properties.stream().filter(property -> property.getName().equals("role") || property.getName().equals("content")).collect(Collectors.toList());
                           if (collect.size() == 2) {
                               isChangeStruct = false;
                           }
                       }
                   }
               }
           }
           if(isChangeStruct) return ResManager.loadKDString("上下文信息引用的会话变量结构发生变化。", "SessionVariableHelper_3", SYSTEM);
       }
       return "";
    }



}
