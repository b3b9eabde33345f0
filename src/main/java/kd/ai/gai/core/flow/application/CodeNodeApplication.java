/*
 * Runs a user script as a flow node. Upstream variable values are mapped to named inputs,
 * substituted into the script text and also exposed to the script as $input. The script is
 * compiled and evaluated with GaiScript against a per-call copy of the engine's script context.
 * The result is stored as node variables, either split by declared output names from a JSON object
 * or kept whole under "output". Compile, run and parse failures each raise their own
 * KDBizException carrying the node name.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.CodeMessage;
import kd.ai.gai.core.flow.script.GaiScript;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.Util;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * description: 代码组件节点
 */
public class CodeNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(CodeNodeApplication.class);

    private Context context;
    private Flow gaiFlow;
    private CodeAction action;
    private int parallelIndex;

    public CodeNodeApplication(Context context, Flow flow, CodeAction action, int parallelIndex) {
        this.context = context;
        this.gaiFlow = flow;
        this.action = action;
        this.parallelIndex = parallelIndex;
    }

    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    @Override
    public void compile(VariableScope variableScope) {

    }

    @Override
    public void invoke(Execution e) {
        long start = System.currentTimeMillis();
        // 初始化线程上下文环境
        initExecEnv(context, action, gaiFlow, e);
        // 组装消息体
        CodeMessage message = buildCodeMessage(context, gaiFlow, action, e,parallelIndex);
        // A fresh map is filled from the shared engine context, so adding $input never changes
        // Constant.ENGINE.scriptCtx for other nodes.
        Map<String, Object> scriptCtx = new HashMap<>(10);
        scriptCtx.putAll(Constant.ENGINE.scriptCtx);
        scriptCtx.put("$input", message.getInParams());
        // 执行表达式
        Script p = null;
        try {
            p = GaiScript.compile(message.getCode(), scriptCtx);
        } catch (Exception ex) {
            log.error("代码编译错误:{}" + ex.getMessage(), ex);
            throw new KDBizException(Errors.codeCompileError(action.getName(), ex.getMessage()));
        }
        Object result = null;
        try {
            result = p.eval(scriptCtx);
            log.info("code eval result: {}", result);
        } catch (Exception ex) {
            String msg = Util.formatException(ex);
            log.error("代码执行异常:{}" + msg, ex);
            throw new KDBizException(Errors.codeExecuteError(action.getName(), ex.getMessage()));
        }

        // StrUtils.getEvalResult turns the raw eval value into the string that both branches below
        // use.
        String resultStr = StrUtils.getEvalResult(result);
        Map<String, String> outputDataMap = new HashMap<>();
        // With JSON parsing on, the result must parse as a JSON object, and each declared output
        // variable takes the member of the same name: {"a":1,"b":"x"} with outputs a and c sets a
        // to 1 and c to null, and b is dropped.
        if (message.isEnableParseJson()) {
            if (StringUtils.isEmpty(resultStr)) {
                log.error("执行结果为空");
                throw new KDBizException(Errors.codeResultParseError(action.getName(), ResManager.loadKDString("代码执行结果为空。", "CodeNodeApplication_0", "ai-gai-core")));
            }
            // 解析输出参数
            JSONObject resultJo;
            try {
                resultJo = JSONObject.parseObject(resultStr);
            } catch (Exception ex) {
                log.error("执行结果转JSON异常:{}" + ex.getMessage(), ex);
                throw new KDBizException(Errors.codeResultParseError(action.getName(), ResManager.loadKDString("代码执行结果：%1$s。不是有效JSONObject。", "CodeNodeApplication_1", "ai-gai-core", resultStr)));
            }

            List<Var> outputVarList = action.getOutputVarList();
            if (outputVarList != null && !outputVarList.isEmpty()) {
                outputVarList.forEach(var -> {
                    Object varValue = resultJo.get(var.getName());
                    FlowUtils.setNodeProperty(e, action.getId(), var.getName(), varValue);
                    outputDataMap.put(var.getName(), varValue != null ? varValue.toString() : null);
                });
            }
        } else {
            // Without parsing, the whole result string becomes a single variable named output.
            FlowUtils.setNodeProperty(e, action.getId(), "output", resultStr);
            outputDataMap.put("output", resultStr);
        }
        // 设置节点名称
        action.setName(e.getDefine().getTitle());
        // 记录日志
        saveTraceLog(context, gaiFlow, action, message, start, outputDataMap);
        // 缓存调试值
        cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }


    public CodeMessage buildCodeMessage(Context context, Flow flow, CodeAction codeAction, Execution e,int parallelIndex) {
        // An AtomicReference holds the code because the forEach lambda below cannot reassign a
        // local variable; each mapping replaces the text with its substituted version.
        AtomicReference<String> code = new AtomicReference<>(codeAction.getCode());
        CodeMessage message = new CodeMessage();
        // 设置会话id
        message.setChatSessionId(context.getChatSessionId());
        // 设置流程id
        message.setFlowId(flow.getId());
        // 设置节点id
        message.setNodeId(codeAction.getId());
        // 是否启动自动json转换
        message.setEnableParseJson(codeAction.isEnableParseJson());

        // A LinkedHashMap keeps chatSessionId first and the inputs in mapping order; a later
        // mapping with the same input name overwrites the earlier value.
        Map<String, Object> inParams = new LinkedHashMap<>();
        // 设置会话id
        inParams.put("chatSessionId", context.getChatSessionId());

        // 获取输入参数
        List<VarMapper> inParamMap = codeAction.getInParamMap();
        if (inParamMap != null && !inParamMap.isEmpty()) {
            // 流程变量命名空间中获取变量value
            inParamMap.forEach(inParam -> {
                // Values are filled in mapping order, so each fillCode call works on the text left
                // by the previous one.
                String value = FlowUtils.getVarValue(context, FlowUtils.getPropertyName(inParam.getOutNodeId(), inParam.getOutVarName()), e,parallelIndex);
                // 记录输入参数值
                inParams.put(inParam.getInVarName(), value);
                // 将变量值填充到代码中
                code.set(FlowUtils.fillCode(code.get(), inParam.getInVarName(), value));
            });
        }

        // 设置输入参数
        message.setInParams(inParams);
        // 设置解析过的表达式
        message.setCode(code.get());

        return message;
    }

}
