/*
 * Applies a session-variable node. Each mapper in the action's list overrides, clears or appends
 * to the variable at its in-path. The new value comes from either a constant string or the value
 * at the out-path, read and written through the shared parameter manager. Mappers run in list
 * order on the same execution, so later ones see earlier writes. Each change is logged under the
 * session environment description plus the variable name. A failure in any mapper is rethrown as a
 * RuntimeException naming the variable, which stops the remaining mappers while earlier writes
 * stay.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.SetSessionVarMapper;
import kd.ai.gai.core.engine.flow.SetSessionVariableAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.biz.IFlowNodeLog;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 设置会话变量的应用扩展实现
 */
public class SetSessionVarNodeApplicationImpl extends AbstractNodeApplication<SetSessionVariableAction> {
    private static final Log log = LogFactory.getLog(SetSessionVarNodeApplicationImpl.class);
    public SetSessionVarNodeApplicationImpl(Context context, Flow gaiFlow, SetSessionVariableAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        List<SetSessionVarMapper> setParamMap = action.getSetParamMap();
        // With no mappers there is nothing to write and nothing is logged.
        if (setParamMap == null || setParamMap.isEmpty()) {
            return;
        }
        //获取开始变量
        Start start = getGaiFlow().getStart();
        IFlowNodeLog nodeLog = getLog(e);
        setParamMap.forEach((setSessionVarMapper) -> {
            try {
                String type = setSessionVarMapper.getType();
                // The declared type matters only for append, which acts only on array types.
                ParamType paramType = ParamType.convertStringToParamType(type);//类型
                String contantValue = setSessionVarMapper.getContantValue();//常量值
                switch (setSessionVarMapper.getVariableOp()) {
                    case override:
                        // A non-blank constant takes precedence over the source path; otherwise
                        // the source value is copied.
                        if (StringUtils.isNotBlank(contantValue)) {
                            //判断是否是json对象，是则转成对象存起来
                            Object objectValue = contantValue;
                            try {
                                // Only a JSON object is stored in parsed form. A JSON array, a
                                // number or any other parse result, and text that fails to parse,
                                // are all stored as the original string. For example, {"a":1} is
                                // stored as an object, while [1,2] is stored as the string itself.
                                Object object = JSON.parse(contantValue);
                                if (object instanceof JSONObject) {
                                    objectValue = object;
                                }
                            } catch (Exception ex) {
                                log.info(ResManager.loadKDString("用户输入的常量值{}不是json", "SetSessionVarNodeApplicationImpl_0", "ai-gai-core", new Object[0]), contantValue);
                            }
                            getParamManager().setParamValueByPath(e, setSessionVarMapper.getInParamPath(), objectValue);
                            // The log records the raw constant text even when a parsed object was
                            // stored.
                            nodeLog.logOutput(String.format("%s.%s", SessionVariableHelper.getSessionEnvironmentDesc(), setSessionVarMapper.getInParamPath().getOutputParamName()), contantValue);
                        } else {
                            //用输出变量值覆盖会话变量（单一值，字符串，对象，键值）
                            Object sessionVariableValue = getParamManager().getParamValueByPath(e, setSessionVarMapper.getOutParamPath());
                            // The source value is passed to the setter exactly as read, including
                            // null.
                            getParamManager().setParamValueByPath(e, setSessionVarMapper.getInParamPath(), sessionVariableValue);
                            nodeLog.logOutput(String.format("%s.%s", SessionVariableHelper.getSessionEnvironmentDesc(), setSessionVarMapper.getInParamPath().getOutputParamName()), sessionVariableValue);
                        }
                        break;
                    case clear:

                        // The variable is matched by output parameter name against the start
                        // node's outputs. If nothing matches, nothing is cleared, but the log
                        // still shows an empty value.
                        Optional<ParamDefinition> first = start.getOutputParams().stream().filter(p -> p.getName().equals(setSessionVarMapper.getInParamPath().getOutputParamName())).findFirst();
                        if (first.isPresent()) {
                            ParamDefinition paramDefinition = first.get();
                            getParamManager().clearParamValue(e, start, paramDefinition);
                        }
                        nodeLog.logOutput(String.format("%s.%s", SessionVariableHelper.getSessionEnvironmentDesc(), setSessionVarMapper.getInParamPath().getOutputParamName()), "");
                        break;
                    // Append does nothing for non-array types: there is no write and no log entry.
                    case append:
                        //追加集合值，单一值，字符串，对象，键值
                        if (paramType.isArray()) {
                            if (StringUtils.isNotBlank(contantValue)) {
                                //把字符串或者对象追加到集合里面
                                Object oldParamValue = getParamManager().getParamValueByPath(e, setSessionVarMapper.getInParamPath());
                                // An existing ArrayList is appended to in place. Any other
                                // existing value, including null, is dropped and replaced by a new
                                // list.
                                ArrayList oldList;
                                if (oldParamValue instanceof ArrayList) {
                                    oldList = (ArrayList<?>) oldParamValue;
                                } else {
                                    oldList = new ArrayList(1);
                                }
                                try {
                                    // A JSON object is added as one element, and a JSON array adds
                                    // each of its elements. Any other parse result, or a parse
                                    // failure, adds the raw string. Example: old list ["a"] with
                                    // constant [1,2] becomes ["a",1,2].
                                    Object object = JSON.parse(contantValue);
                                    if (object instanceof JSONObject) {
                                        oldList.add(object);
                                    } else if (object instanceof JSONArray) {
                                        oldList.addAll((JSONArray) object);
                                    } else {
                                        oldList.add(contantValue);
                                    }
                                } catch (Exception ex) {
                                    oldList.add(contantValue);
                                }
                                getParamManager().setParamValueByPath(e, setSessionVarMapper.getInParamPath(), oldList);
                                nodeLog.logOutput(String.format("%s.%s", SessionVariableHelper.getSessionEnvironmentDesc(), setSessionVarMapper.getInParamPath().getOutputParamName()), oldList);
                            } else {
                                // Without a constant, the source value decides the shape. These
                                // branches build a new list from the old ArrayList's elements, if
                                // any, instead of changing the old list.
                                Object oldParamValue = getParamManager().getParamValueByPath(e, setSessionVarMapper.getInParamPath());
                                Object sessionVariableValue = getParamManager().getParamValueByPath(e, setSessionVarMapper.getOutParamPath());
                                // A map source is added as a single element after the old
                                // elements.
                                if (sessionVariableValue instanceof HashMap) {
                                    List<HashMap<String, Object>> listMap = new ArrayList<>();
                                    HashMap<String, Object> map = (HashMap<String, Object>) sessionVariableValue;
                                    if (oldParamValue instanceof ArrayList) {
                                        ArrayList old = (ArrayList<HashMap<String, Object>>) oldParamValue;
                                        listMap.addAll(old);
                                    }
                                    listMap.add(map);
                                    getParamManager().setParamValueByPath(e, setSessionVarMapper.getInParamPath(), listMap);
                                    nodeLog.logOutput(String.format("%s.%s", SessionVariableHelper.getSessionEnvironmentDesc(), setSessionVarMapper.getInParamPath().getOutputParamName()), listMap);
                                } else if (sessionVariableValue instanceof ArrayList) {
                                    List<HashMap<String, Object>> listMap = new ArrayList<>();
                                    ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) sessionVariableValue;
                                    if (oldParamValue instanceof ArrayList) {
                                        ArrayList old = (ArrayList<HashMap<String, Object>>) oldParamValue;
                                        listMap.addAll(old);
                                    }
                                    listMap.addAll(arrayList);
                                    getParamManager().setParamValueByPath(e, setSessionVarMapper.getInParamPath(), listMap);
                                    nodeLog.logOutput(String.format("%s.%s", SessionVariableHelper.getSessionEnvironmentDesc(), setSessionVarMapper.getInParamPath().getOutputParamName()), listMap);
                                } else {
                                    //单一值，字符串，对象，键值
                                    ArrayList listBasic = new ArrayList();
                                    if (oldParamValue instanceof ArrayList) {
                                        ArrayList old = (ArrayList<Object>) oldParamValue;
                                        listBasic.addAll(old);
                                    }
                                    // Any other source value, null included, is added as one
                                    // element.
                                    listBasic.add(sessionVariableValue);
                                    getParamManager().setParamValueByPath(e, setSessionVarMapper.getInParamPath(), listBasic);
                                    nodeLog.logOutput(String.format("%s.%s", SessionVariableHelper.getSessionEnvironmentDesc(), setSessionVarMapper.getInParamPath().getOutputParamName()), listBasic);
                                }
                            }
                        }
                }
            } catch (Exception ex) {
                // The error text names the variable and the underlying message, and the original
                // exception is kept as the cause.
                String msg = ResManager.loadKDString("变量\"%1$s\"赋值异常，%2$s", "SetSessionVarNodeApplicationImpl_1", "ai-gai-core", setSessionVarMapper.getInParamPath().getOutputParamName(), ex.getMessage());
                throw new RuntimeException(msg, ex);
            }
        });
    }
}
