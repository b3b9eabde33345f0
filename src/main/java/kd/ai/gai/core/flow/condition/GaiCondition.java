/*
 * Implements a flow transfer condition by turning its rows into a boolean script and running it
 * through ScriptEngine. test marks the execution while it evaluates the condition for the
 * transfer's target node, calls execCondition and then clears the marks. execCondition resolves
 * each row's operands from the execution in PROPERTY or VARIABLE parameter mode and registers
 * variable values under generated aliases in a script context. It inlines numeric values as
 * parseFloat literals and joins the rows with the condition's single relation. Null checks are
 * decided in Java and written into the script as literal true or false.
 */
package kd.ai.gai.core.flow.condition;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Condition.Operator;
import kd.ai.gai.core.engine.flow.Condition.RelationType;
import kd.ai.gai.core.engine.flow.Condition.ValueType;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.attribute.FlowAttribute;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.execution.ParamManagerFactory;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.ScriptEngine;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Condition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class GaiCondition implements Condition {

    private static final Log log = LogFactory.getLog(GaiCondition.class);
    /**
     * Prefix for generated script aliases: the first distinct variable becomes __GAI_V_0 and the
     * next __GAI_V_1.
     */
    private static final String VAR_PREFIX = "__GAI_V_";

    private static final char SPACE = ' ';
    private static final String PARSE_FLOAT = "parseFloat";

    private static final int EMPTY_FLOAT_VALUE = -9009000; // 空浮点值，随便定的一个数，保证和前一个空字符走两个线路。
    private final Context context;
    private final Flow gaiFlow;

    private final Transfer transfer;

    private final kd.ai.gai.core.engine.flow.Condition gaiCondition;

    /**
     * The constructor always sets this to false, so test returns the evaluated result unchanged.
     */
    private final boolean besides;

    /**
     * Passed through to the FlowUtils value and type lookups.
     */
    private final int parallelIndex;


    public GaiCondition(Context context, Flow gaiFlow, Transfer transfer, int parallelIndex) {
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.transfer = transfer;
        this.gaiCondition = transfer.getCondition();
        this.besides = false;
        this.parallelIndex = parallelIndex;
    }

    @Override
    public boolean test(Execution e) {

        // Marks the execution with the flag and the target node id while this transfer's condition
        // runs; both marks are cleared before test returns normally.
        e.setProperty("EXECUTING_CONDITION", true);
        e.setProperty("EXECUTING_CONDITION_TONODE_ID", this.transfer.getToNodeId());

        boolean test = besides != execCondition(this.context, this.gaiFlow, this.gaiCondition, e, this.parallelIndex);

        log.info("GaiCondition:{} && besides:{}, test:{}, parallelIndex:{}",
                JSONObject.toJSONString(this.gaiCondition), this.besides, test, this.parallelIndex);

        e.clearProperty("EXECUTING_CONDITION");
        e.clearProperty("EXECUTING_CONDITION_TONODE_ID");

        return test;
    }


    @Override
    public void compile(VariableScope scope) {
        // gai节点，不需要额外的变量。
    }


    private boolean execCondition(Context context, Flow gaiFlow, kd.ai.gai.core.engine.flow.Condition condition,
                                  Execution e, int parallelIndex) {
        Map<String, String> varMap = new HashMap<>();
        Map<String, Object> scriptCtx = new HashMap<>();
        AtomicInteger varIndex = new AtomicInteger();
        StringBuilder script = new StringBuilder();
        List<kd.ai.gai.core.engine.flow.Condition.Row> conditionRows = condition.getConditionRows();

        // Each row must pass its own check; otherwise the whole condition is rejected as
        // misconfigured, naming the condition.
        for (kd.ai.gai.core.engine.flow.Condition.Row row : conditionRows) {
            if (!row.check()) {
                throw new KDBizException(Errors.conditionConfigError(condition.getName()));
            }

            String leftVarName = getVariableId(e, Integer.parseInt(row.getLeftParamPath().getNodeId()), row.getLeftParamPath().toString());
            // 变量类型不是TEXT就是DECIMAL
            ValueType leftVarValueType = getNodePropertyValueType(context, gaiFlow, e, parallelIndex, row.getLeftParamPath().getNodeIdAtInt(), row.getLeftParamPath());
            // Aliases are keyed by resolved variable name, so a variable used in several rows
            // shares one alias and one script context entry.
            String varAlias = varMap.computeIfAbsent(leftVarName, k -> VAR_PREFIX + varIndex.getAndIncrement());
            String varValueLeft = getVarValue(e, row.getLeftParamPath());
            final String finalVarValueLeft = varValueLeft;
            // 有些模型输出是字符串，但条件中的对比值是数字，此处校验左值能否转为数字
            if (row.getValueType() == ValueType.DECIMAL && leftVarValueType != ValueType.DECIMAL) {
                leftVarValueType = ValueType.DECIMAL;
                try {
                    Double.parseDouble(varValueLeft);
                } catch (NumberFormatException ex) {
                    Action action = gaiFlow.findActionById(Integer.parseInt(row.getLeftParamPath().getNodeId()));
                    String outputName = action.getName() + "." + row.getLeftParamPath().getOutputParamName();
                    // 增加属性路径展示
                    if (CollectionUtils.isNotEmpty(row.getLeftParamPath().getPropertyPath())) {
                        outputName = outputName + row.getLeftParamPath().getPropertyPathString();
                    }
                    throw new RuntimeException("The value of the outputName node parameter is not a number, outputName: " + outputName + ", value: " + varValueLeft);
                }
            }
            // Only the first value stored for an alias is kept.
            scriptCtx.computeIfAbsent(varAlias, k -> finalVarValueLeft);


            // Every join uses the condition-level relation: any non-null value other than AND
            // gives ||, and null gives &&. Example: three rows under OR become r1 || r2 || r3.
            if (script.length() > 0) {
                RelationType relationType = condition.getRelation();
                if (relationType != null && relationType != RelationType.AND) {
                    script.append(" || ");
                } else {
                    script.append(" && ");
                }
            }
            // Comparison rows produce left operand, operator and right operand as text. Example
            // with numeric left value 7 and constant 5: parseFloat("7") <op> parseFloat("5"),
            // where <op> is the operator's string form.
            if (Operator.ISNOTNULL != row.getOperator() && Operator.ISNULL != row.getOperator()) {
                if (leftVarValueType == ValueType.DECIMAL) {
                    if (StringUtils.isEmpty(varValueLeft)) {
                        log.info("varValueLeft is empty");
                        // Empty numeric values become fixed sentinels: left -9009000, right
                        // constant -9008999, right variable -9008998. Because they differ, two
                        // empty sides never compare equal.
                        varValueLeft = String.valueOf(EMPTY_FLOAT_VALUE);
                    }
                    // Numeric left values are inlined as escaped string literals rather than read
                    // through the alias.
                    script.append(PARSE_FLOAT).append("(\"").append(escapeScriptString(varValueLeft)).append("\")");
                } else {
                    script.append(varAlias);
                }
                script.append(SPACE).append(row.getOperator()).append(SPACE);
                if (ValueType.TEXT == row.getValueType()) {
                    // Text constants are quoted and escaped so that embedded quotes or backslashes
                    // stay inside the literal.
                    script.append(SPACE).append('"').append(escapeScriptString(row.getText())).append('"').append(SPACE);
                } else if (ValueType.DECIMAL == row.getValueType()) {
                    // 这段逻辑需结合上面的逻辑分析 <= 这里不用考虑防止比较null，因前面leftVarValueType采用right的类型时，已拦截住该情况。
                    String rowText = row.getText();
                    if (StringUtils.isEmpty(rowText)) {
                        log.info("row.getText() is empty");
                        rowText = String.valueOf(EMPTY_FLOAT_VALUE + 1); // 这里+1 避免和前一个字符串变量相等
                    }
                    script.append(SPACE).append(PARSE_FLOAT).append("(\"").append(escapeScriptString(rowText)).append("\")").append(SPACE);
                } else {
                    // A variable right side gets its own alias and context entry, reusing the
                    // alias if the same variable appeared before; its numeric type is looked up
                    // separately from the left side.
                    String rightVarName = getVariableId(e, row.getRightParamPath().getNodeIdAtInt(), row.getRightParamPath().toString());
                    varAlias = varMap.computeIfAbsent(rightVarName, k -> VAR_PREFIX + varIndex.getAndIncrement());
                    String varValueRight = getVarValue(e, row.getRightParamPath());
                    final String finalVarValueRight = varValueRight;
                    scriptCtx.computeIfAbsent(varAlias, k -> finalVarValueRight);
                    ValueType rightVarValueType = getNodePropertyValueType(context, gaiFlow, e, parallelIndex, row.getRightParamPath().getNodeIdAtInt(), row.getRightParamPath());
                    if (rightVarValueType == ValueType.DECIMAL) {
                        if (StringUtils.isEmpty(varValueRight)) {
                            log.info("varValueRight is empty");
                            varValueRight = String.valueOf(EMPTY_FLOAT_VALUE + 2);
                        }
                        script.append(SPACE).append(PARSE_FLOAT).append("(\"").append(escapeScriptString(varValueRight)).append("\")").append(SPACE);
                    } else {
                        script.append(SPACE).append(varAlias).append(SPACE);
                    }
                }
            } else {
                // Null checks ignore the value type: the left value counts as null only when it is
                // null or empty text, and the row adds a literal.
                if (Operator.ISNOTNULL == row.getOperator() && StringUtils.isNotEmpty(varValueLeft)) {
                    script.append("true");
                } else if (Operator.ISNULL == row.getOperator() && StringUtils.isEmpty(varValueLeft)) {
                    script.append("true");
                } else {
                    script.append("false");
                }
            }
        }

        log.info("script:{}, scriptCtx:{}", script, JSONObject.toJSONString(scriptCtx));

        // The script must evaluate to a Boolean, or the cast fails.
        return (Boolean) ScriptEngine.getEngine().runScript(script.toString(), scriptCtx);
    }

    // 转义脚本字符串字面量中的反斜杠和双引号
    private static String escapeScriptString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. Example: a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private ValueType getNodePropertyValueType(Context context, Flow gaiFlow, Execution e, int parallelIndex,
                                               int nodeId, NodeParamPath outputParamPath) {
        // This mode check reads the Flow's own setting, not the execution attribute used by
        // getParamMode. In VARIABLE mode the type comes from the action's public or private
        // parameter definition, resolved against the full path. INTEGER and FLOAT map to DECIMAL;
        // anything else, or a missing definition, maps to TEXT.
        if (ParamMode.VARIABLE.name().equals(gaiFlow.getParamMode())) {
            Optional<ParamDefinition> paramDefinition = gaiFlow.findActionById(nodeId).getParamByName(
                    outputParamPath.getOutputParamName(), ParamVisibility.PUBLIC, ParamVisibility.PRIVATE);
            if (paramDefinition.isPresent()) {
                ParamDefinition currentParamDefinition = ParamReferenceHelper.resolveReference("tmp",
                        paramDefinition.get(), outputParamPath);
                ParamType paramType = currentParamDefinition.getType();
                if (ParamType.INTEGER == paramType || ParamType.FLOAT == paramType) {
                    return ValueType.DECIMAL;
                }
            }
            return ValueType.TEXT;
        } else {
            // Other modes delegate to FlowUtils with the output parameter name and parallel index.
            return FlowUtils.getNodePropertyValueType(context, gaiFlow, e, nodeId, outputParamPath.getOutputParamName(), parallelIndex);
        }
    }

    private String getVariableId(Execution e, int nodeId, String varName) {
        Action inAction = gaiFlow.findActionById(this.transfer.getToNodeId());
        // PROPERTY mode builds a property name from node id and name. Other modes build a variable
        // id that also depends on how nodeId relates to this transfer's target action.
        if (this.getParamMode(e) == ParamMode.PROPERTY) {
            return FlowUtils.getPropertyName(nodeId, varName);
        }
        return VariableBuilderFactory.getVariableId(nodeId, varName,
                VariableBuilderFactory.getDirection(inAction, nodeId));
    }

    private String getVarValue(Execution e, NodeParamPath nodeParamPath) {
        int nodeId = Integer.parseInt(nodeParamPath.getNodeId());
        String varName = nodeParamPath.getOutputParamName();
        if (this.getParamMode(e) == ParamMode.PROPERTY) {
            return FlowUtils.getVarValue(this.context, getVariableId(e, nodeId, varName), e,
                    this.parallelIndex);
        } else {
            // Outside PROPERTY mode the value is read along the full parameter path; null becomes
            // empty text, so the null checks and empty sentinels apply.
            Object value = ParamManagerFactory.createParamManager().getParamValueByPath(e, nodeParamPath);
            return value == null ? StringUtils.EMPTY : value.toString();
        }
    }

    private ParamMode getParamMode(Execution e) {
        Object value = e.getDefine().getFlow().getAttribute(FlowAttribute.PARAM_MODE.name());
        // An unset attribute means PROPERTY mode; a set value must be a ParamMode, or the cast
        // fails.
        if (value == null) {
            return ParamMode.PROPERTY;
        } else {
            return (ParamMode) value;
        }
    }

}
