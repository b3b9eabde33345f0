/*
 * Evaluates a condition node's branches in index order and writes "true" or "false" into the
 * output parameter of each branch it evaluates. It stops at the first branch that returns true. If
 * no branch does, it marks the default branch, at index conditions.size(), as true. Each branch's
 * condition is a JSON string held as the constant value of the input parameter that shares the
 * output parameter's name. That string is parsed into a ConditionGroup and run by a
 * ConditionExecutor bound to the execution. For each evaluated branch, buildConditionLog re-reads
 * the same JSON to make a readable log entry, and the entries are stored on the execution as
 * "conditionLog" and logged as "conditionResult".
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.ConditionAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.condition.ConditionExecutor;
import kd.ai.gai.core.flow.condition.ConditionParser;
import kd.ai.gai.core.flow.condition.ConditionUtils;
import kd.ai.gai.core.flow.condition.Enum.Operator;
import kd.ai.gai.core.flow.condition.model.ConditionGroup;
import kd.ai.gai.core.flow.condition.model.ConditionNode;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.utils.StringUtils;

public class ConditionNodeApplicationImpl extends AbstractNodeApplication<ConditionAction> {

    public ConditionNodeApplicationImpl(Context context, Flow gaiFlow, ConditionAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        Map<String, ParamDefinition> inputParams = action.getParams().get(action.getInputParamGroup());
        Map<String, ParamDefinition> outputParams = action.getParams().get(action.getOutputParamGroup());
        List<ConditionNode> conditions = action.getConditions();
        ConditionExecutor conditionExecutor = new ConditionExecutor(e);

        JSONArray resultLogs = new JSONArray();
        // The loop runs one extra pass for the default branch: with 2 conditions, indices 0 and 1
        // are evaluated and index 2 is the default.
        for (int i = 0; i <= conditions.size(); i++) {
            String paramName = ConditionUtils.getConditionGroupParamName(i);
            // This pass is reached only when no earlier branch broke out, so the default output is
            // set to "true" only when every evaluated branch was false.
            if (i == conditions.size()) {
                // 当所有条件分支都未返回true时，执行默认分支
                getParamManager().setParamValue(e, action,
                        outputParams.get(paramName), Boolean.TRUE.toString());
                break;
            }

            ParamDefinition inputParam = inputParams.get(paramName);
            // A branch with no input parameter or no constant value is skipped silently: its
            // output is not written, no log is added and the next index is tried.
            if (inputParam != null) {
                Object condition = inputParam.getConstantValue();
                if (condition != null) {
                    // 解析条件、执行条件
                    String conditionStr = String.valueOf(condition);
                    ConditionGroup conditionGroup = ConditionParser.parseGroup(conditionStr);
                    boolean result = conditionExecutor.execute(conditionGroup);
                    getParamManager().setParamValue(e, action, outputParams.get(paramName), Boolean.toString(result));

                    //组装日志
                    Map<String, Object> resultLog = buildConditionLog(e, conditionStr, result, conditionGroup.getLabel());
                        resultLogs.add(resultLog);

                    // Breaking here leaves the later branches and the default branch's output
                    // unset.
                    if (result) {
                        break;// 条件分支已返回true时，不执行后面的条件的分支
                    }
                }
            }
        }

        //日志
        e.setProperty("conditionLog", resultLogs);
        getLog(e).logOutput("conditionResult", resultLogs);
    }

    /**
     * Builds two parallel strings from the condition rows: "conditions" uses parameter names, and
     * "executeExp" uses the current values serialized as JSON. For example, a row with paramName
     * "age", operator symbol ">", constant "18" and a current value of 20 gives "age > 18" and "20
     * > \"18\"". It returns an empty map when the string is blank or has no conditions array.
     */
    private Map<String, Object> buildConditionLog(Execution e, String conditionStr, boolean result, String groupName) {
        Map<String, Object> resultLog = new LinkedHashMap<>(4);
        if(StringUtils.isBlank(conditionStr)) {
            return resultLog;
        }
        JSONObject conditionJson = JSONObject.parseObject(conditionStr);
        JSONArray conditions = conditionJson.getJSONArray("conditions");
        if(conditions == null || conditions.isEmpty()) {
            return resultLog;
        }
        StringBuilder conditionSb = new StringBuilder();
        StringBuilder expressionSb = new StringBuilder();
        for (int i = 0; i < conditions.size(); i++) {
            //条件左括号
            JSONObject conditionRow = conditions.getJSONObject(i);
            String leftBracket = conditionRow.getString("leftBracket");
            conditionSb.append(leftBracket);
            expressionSb.append(leftBracket);

            //条件左值
            conditionSb.append(conditionRow.getString("paramName")).append(" ");
            //获取参数值
            String paramPath = conditionRow.getString("paramPath");
            ObjectMapper objectMapper = new ObjectMapper();
            Object paramValue = getParamManager().getParamValueByPath(e, ParamPathHelper.parseFullPath(paramPath));
            try {
                // Values are serialized by Jackson, so strings appear quoted; if serialization
                // fails, toString is used instead.
                expressionSb.append(objectMapper.writeValueAsString(paramValue)).append(" ");
            } catch (JsonProcessingException ex) {
                expressionSb.append(paramValue.toString()).append(" ");
            }

            //条件符号
            Operator operator = Operator.valueOf(conditionRow.getString("operator"));
            conditionSb.append(operator.getSymbol()).append(" ");
            expressionSb.append(operator.getSymbol());

            //条件右值
            if (Operator.IS_EMPTY != operator && Operator.IS_NOT_EMPTY != operator) {
                expressionSb.append(" ");
                String expectedName = null;
                Object expectedValue = null;
                Boolean isConstant = conditionRow.getBoolean("constValue");
                // For a constant, the same string serves as both the displayed name and the value;
                // otherwise the name comes from expectedName and the value is resolved from
                // expectedPath.
                if (isConstant) {
                    expectedValue = conditionRow.getString("expectedConst");
                    expectedName = expectedValue.toString();
                } else {
                    expectedName = conditionRow.getString("expectedName");
                    String expectedPath = conditionRow.getString("expectedPath");
                    expectedValue = getParamManager()
                            .getParamValueByPath(e, ParamPathHelper.parseFullPath(expectedPath));
                }
                conditionSb.append(expectedName);
                try {
                    expressionSb.append(objectMapper.writeValueAsString(expectedValue));
                } catch (JsonProcessingException ex) {
                    expressionSb.append(expectedValue.toString());
                }
            }
            //条件右括号
            String rightBracket = conditionRow.getString("rightBracket");
            if (StringUtils.isNotBlank(rightBracket)) {
                conditionSb.append(rightBracket).append(" ");
                expressionSb.append(rightBracket);
            }
            //条件逻辑符号
            if (i < conditions.size() - 1) {
                expressionSb.append(" ");
                String logic = conditionRow.getString("logic");
                conditionSb.append(logic).append(" ");
                expressionSb.append(logic).append(" ");
            }
        }
        resultLog.put("groupName", groupName);
        resultLog.put("conditions", conditionSb.toString());
        resultLog.put("executeExp", expressionSb.toString());
        resultLog.put("result", result);
        return resultLog;
    }

}
