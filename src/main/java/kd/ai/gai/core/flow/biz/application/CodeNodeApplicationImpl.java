/*
 * Runs a code node's user script. A message is built from the session id plus every input param
 * value. Each value is converted according to its definition, with its display type recorded, and
 * for platform script the values are substituted into the code text. The script context combines
 * the engine globals with $input, the param types and an empty log list. A generator chosen by
 * language validates syntax and inputs, then generates and executes the script, and turns the
 * result into a JSON string. That string is published as "output", and depending on the language
 * and the parse flag, its top-level JSON keys become further outputs.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.CodeMessage;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.script.IScriptGenerator;
import kd.ai.gai.core.flow.script.SafeJavaScriptJSONHandler;
import kd.ai.gai.core.flow.script.ScriptGeneratorFactory;
import kd.ai.gai.core.flow.script.ScriptLanguage;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CodeNodeApplicationImpl extends AbstractNodeApplication<CodeAction> {
    private static final Log log = LogFactory.getLog(CodeNodeApplicationImpl.class);
    /**
     * These two names are keys placed in the script context, so scripts and generators can reach
     * the log buffer and the param display types through them.
     */
    private static final String GLOBAL_VAR_LOG_CONTENT = "__log_content";
    private static final String GLOBAL_VAR_PARAM_TYPES = "__param_types";

    public CodeNodeApplicationImpl(Context context, Flow gaiFlow, CodeAction action) {
        super(context, gaiFlow, action);
    }

    /**
     * 创建脚本生成器
     */
    private IScriptGenerator createScriptGenerator(CodeAction action) {
        // The generator is looked up by the action's language code on every invocation.
        return ScriptGeneratorFactory.getGenerator(action.getLanguage());
    }


    @Override
    protected void onApplicationInvoke(Execution execution) {
        CodeMessage message = buildCodeMessage(context, gaiFlow, action, execution);
        getLog(execution).logInput("message", message);

        // 初始化执行上下文，包括全局脚本上下文、代码内容、参数信息、输入数据等
        Map<String, Object> scriptCtx = new HashMap<>(10);
        String code = message.getCode();
        // This map records each defined param name and its display type, and is exposed to the
        // script under GLOBAL_VAR_PARAM_TYPES.
        Map<String, String> paramTypes = new HashMap<>();
        Map<String, Object> inParams = message.getInParams();
        Map<String, Object> inputData = new HashMap<>(10);

        // 处理输入参数，转换参数类型并填充代码
        if (inParams != null) {
            ScriptLanguage scriptLanguage = ScriptLanguage.fromCode(action.getLanguage());
            // Collectors.toMap throws IllegalStateException if two input params share a name, so
            // input param names must be unique.
            Map<String, ParamDefinition> inputParamByName = action.getInputParams().stream().collect(Collectors.toMap(ParamDefinition::getName, x -> x));

            // 遍历输入参数，处理类型转换、参数填充
            for (Map.Entry<String, Object> entry : inParams.entrySet()) {
                String name = entry.getKey();
                // A name without a matching definition stays "". It is left out of $input but is
                // still filled into platform code as an empty string. This includes the default
                // chatSessionId unless an input param of that name exists.
                Object value = "";

                ParamDefinition inputParamDefinition = inputParamByName.get(name);
                if (inputParamDefinition != null) {
                    // 获取参数的显示类型
                    String type = convertDisplayedParamType(inputParamDefinition);
                    paramTypes.put(name, type);

                    if (entry.getValue() != null) {
                        // Basic-type values are passed through unchanged. Every other type goes
                        // through SafeJavaScriptJSONHandler.processInputParameter before reaching
                        // the script.
                        if (inputParamDefinition.getType().isBasic()) {
                            // 基础类型直接使用原值
                            value = entry.getValue();
                        } else {
                            // 非基础类型使用SafeJavaScriptJSONHandler处理输入参数
                            value = SafeJavaScriptJSONHandler.processInputParameter(entry.getValue());
                        }
                    }
                    inputData.put(name, value);
                }

                // 对于平台脚本，填充代码
                if (scriptLanguage == ScriptLanguage.PLATFORM_SCRIPT) {
                    // Filling uses the converted value's toString, so a null input becomes the
                    // empty string rather than "null".
                    code = FlowUtils.fillCode(code, name, value.toString());
                }

            }
        }

        // 设置脚本执行上下文
        scriptCtx.putAll(Constant.ENGINE.scriptCtx);
        // The engine globals are copied first, so these per-call entries replace any engine entry
        // with the same key.
        scriptCtx.put("$input", inputData);
        scriptCtx.put(GLOBAL_VAR_PARAM_TYPES, paramTypes);
        // A fresh list for each execution keeps log content from one run out of the next.
        scriptCtx.put(GLOBAL_VAR_LOG_CONTENT, new ArrayList<>(8));

        // 创建脚本生成器，验证语法和输入参数
        IScriptGenerator generator = createScriptGenerator(action);

        Object result = "";  // 用于存储执行结果

        try {
            // 校验代码语法
            String validationError = generator.validateSyntax(code);
            // A null result means the syntax is valid; any text is treated as the error message.
            if (validationError != null) {
                log.warn("代码语法校验失败: {}", validationError);
                throw new RuntimeException(validationError);
            }

            // 校验输入参数
            String validationMessage = generator.validateInputParams(inParams);
            // A null or blank message means the input params passed validation.
            if (validationMessage != null && !validationMessage.trim().isEmpty()) {
                log.warn("输入参数验证失败: {}", validationMessage);
                throw new RuntimeException(validationMessage);
            }

            // 生成脚本并执行
            String script = generator.generateScript(action, code);
            result = generator.executeScript(script, scriptCtx);
            log.info("code eval result: {}", result);
        } catch (Exception ex) {
            // Validation failures thrown inside the try also pass through formatException. The
            // rethrown RuntimeException carries only the formatted message, and the original
            // exception is only logged.
            String msg = generator.formatException(ex);
            log.error("代码执行异常:{}" + msg, ex);
            throw new RuntimeException(msg);
        }

        // 转换执行结果为JSON字符串
        String resultStr = generator.convertScriptResultToJson(result);

        // 设置输出结果
        setOutput(execution, message, resultStr == null ? "" : resultStr);

        // 用执行定义的标题更新动作名称
        action.setName(execution.getDefine().getTitle());

    }


    /**
     * 处理脚本执行结果并设置输出参数
     * 针对平台脚本执行结果进行特殊处理，其他脚本类型使用通用处理方式
     */
    private void setOutput(Execution e, CodeMessage codeMessage, String resultStr) {
        // "output" always holds the raw result string. It is put first, so a JSON result with an
        // "output" key replaces it.
        Map<String, Object> outputDataMap = new HashMap<>(1);
        outputDataMap.put("output", resultStr);

        // Languages other than platform script always try to parse the result as JSON. Platform
        // script parses it only when the flag copied from the action is on.
        if (ScriptLanguage.PLATFORM_SCRIPT.getCode().equals(codeMessage.getLanguage())) {
            setOutput4PlatformScript(codeMessage, resultStr, outputDataMap);
        } else {
            setOutput4Common(resultStr, outputDataMap);
        }

        setOutputParams(e, outputDataMap);
    }

    /**
     * 处理非平台脚本的执行结果
     * 尝试将脚本执行结果解析为JSON对象，并将其属性作为输出结果
     */
    private void setOutput4Common(String resultStr, Map<String, Object> outputDataMap) {
        // An empty result throws KDBizException. A result that is not valid JSON is only logged,
        // and the outputs keep just "output".
        JSONObject resultJo;

        if (StringUtils.isEmpty(resultStr)) {
            log.error("执行结果为空");
            throw new KDBizException(Errors.codeResultParseError(action.getName(),
                    ResManager.loadKDString("代码执行结果为空。", "CodeNodeApplicationImpl_0", "ai-gai-core")));
        }

        try {
            resultJo = JSONObject.parseObject(resultStr);
        } catch (Exception ex) {
            log.error("执行结果转JSON异常:{}" + ex.getMessage(), ex);
            return;
        }

        Set<String> keys = resultJo.keySet();
        keys.forEach(key -> outputDataMap.put(key, resultJo.get(key)));
    }

    /**
     * 处理平台脚本的执行结果
     * 根据配置判断是否需要解析JSON，并将JSON属性作为输出结果
     */
    private void setOutput4PlatformScript(CodeMessage codeMessage, String resultStr, Map<String, Object> outputDataMap) {
        // With parsing disabled, platform script publishes only "output", so an empty or non-JSON
        // result is accepted here.
        if (!codeMessage.isEnableParseJson()) {
            return;
        }

        if (StringUtils.isEmpty(resultStr)) {
            log.error("执行结果为空");
            throw new KDBizException(Errors.codeResultParseError(action.getName(),
                    ResManager.loadKDString("代码执行结果为空。", "CodeNodeApplicationImpl_0", "ai-gai-core")));
        }

        JSONObject resultJo;

        try {
            resultJo = JSONObject.parseObject(resultStr);
        } catch (Exception ex) {
            log.error("执行结果转JSON异常:{}" + ex.getMessage(), ex);
            // Unlike the common path, an unparsable result is an error here, and the offending
            // text is included in the message.
            throw new KDBizException(Errors.codeResultParseError(action.getName(), ResManager.loadKDString("代码执行结果：%1$s。不是有效JSONObject。", "CodeNodeApplicationImpl_1", "ai-gai-core", resultStr)));
        }

        Set<String> keys = resultJo.keySet();
        keys.forEach(key -> outputDataMap.put(key, resultJo.get(key)));
    }

    /**
     * 构建代码节点消息
     */
    public CodeMessage buildCodeMessage(Context context, Flow flow, CodeAction codeAction, Execution e) {

        AtomicReference<String> code = new AtomicReference<>(codeAction.getCode());
        CodeMessage message = new CodeMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(codeAction.getId());
        message.setEnableParseJson(codeAction.isEnableParseJson());
        message.setLanguage(codeAction.getLanguage());
        // The LinkedHashMap keeps chatSessionId first, followed by the input values in the order
        // returned. An input param named chatSessionId replaces the default value.
        Map<String, Object> inParams = new LinkedHashMap<>();

        // 默认参数： chatSessionId
        inParams.put("chatSessionId", context.getChatSessionId());

        Map<String, Object> inputParamMap = getInputParamMap(e);
        if (inputParamMap != null && !inputParamMap.isEmpty()) {
            inParams.putAll(inputParamMap);

        }

        message.setInParams(inParams);

        message.setCode(code.get());
        return message;
    }



    /**
     * 将参数显示类型转换为可以直接显示的类型
     */
    private String convertDisplayedParamType(ParamDefinition paramDefinition) {
        // A missing definition yields an empty display type rather than an exception.
        if (paramDefinition == null) {
            return "";
        }

        // Arrays show a type built from their item type, message params show their message type's
        // value, and every other param uses its type description.
        if (paramDefinition instanceof ArrayParamDefinition) {
            ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
            ParamType itemType = arrayParamDefinition.getItemDefinition().getType();
            return GaiFieldTypeInitUtils.buildDisplayedArrayType(itemType);
        }

        if (paramDefinition instanceof MessageParamDefinition) {
            return ((MessageParamDefinition) paramDefinition).getMessageType().getValue();
        }

        return paramDefinition.getType().getDesc();
    }
}
