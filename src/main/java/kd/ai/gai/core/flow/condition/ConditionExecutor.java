/*
 * Evaluates a parsed condition tree against a running flow execution. execute dispatches on node
 * kind. Groups recurse into their children with short-circuit AND or OR. Rows read a parameter
 * value and an expected value from the execution through a parameter manager, then pass the
 * comparison to a type handler chosen by the row's parameter type.
 */
package kd.ai.gai.core.flow.condition;

import java.util.List;

import kd.ai.gai.core.flow.condition.handler.TypeHandler;
import kd.ai.gai.core.flow.condition.model.ConditionGroup;
import kd.ai.gai.core.flow.condition.model.ConditionNode;
import kd.ai.gai.core.flow.condition.model.ConditionRow;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.flow.param.execution.ParamManagerFactory;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConditionExecutor {
    private static final Log log = LogFactory.getLog(ConditionExecutor.class);
    private final IParamManager paramManager;
    /**
     * Execution that every row reads its values from; it is fixed for the life of this executor.
     */
    private final Execution e;

    public ConditionExecutor(Execution e) {
        this.e = e;
        this.paramManager = ParamManagerFactory.createParamManager();
    }


    /**
     * 执行条件节点（递归处理逻辑树）
     */
    public boolean execute(ConditionNode node) {
        if (node instanceof ConditionGroup) {
            return executeGroup((ConditionGroup) node);
        } else if (node instanceof ConditionRow) {
            return executeRow((ConditionRow) node);
        }
        // Reached for null or for a node that is neither a group nor a row: null counts as
        // satisfied, any other kind as not satisfied.
        return node == null; // 默认返回空节点为true
    }

    /**
     * 执行条件组（处理AND/OR逻辑）
     */
    private boolean executeGroup(ConditionGroup group) {
        List<ConditionNode> children = group.getChildren();
        // A missing or empty child list is treated as satisfied, so a group with no rows passes.
        if (children == null || children.isEmpty()) {
            return true;
        }

        // Only the exact string "AND" selects conjunction; any other logic value, including null
        // or lower case, is evaluated as OR. Both branches stop at the first child that decides
        // the result.
        if ("AND".equals(group.getLogic())) {
            for (ConditionNode child : children) {
                if (!execute(child)) {
                    return false;
                }
            }
            return true;
        } else { // OR逻辑
            for (ConditionNode child : children) {
                if (execute(child)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 执行单个条件项
     */
    private boolean executeRow(ConditionRow row) {

        String paramPath = row.getParamPath();
        Object paramValue = paramManager.getParamValueByPath(this.e, ParamPathHelper.parseFullPath(paramPath));
        Object expectedValue;
        // 获取预期值（支持常量和动态路径）
        if (row.isConstValue()) {
            // Constant expected values are passed on as stored; otherwise a second parameter path
            // is resolved the same way as the left side.
            expectedValue = row.getExpectedConst();
        } else {
            expectedValue = paramManager.getParamValueByPath(this.e, ParamPathHelper.parseFullPath(row.getExpectedPath()));
        }

        // 类型适配处理
        TypeHandler handler = TypeHandlerFactory.getHandler(row.getParamType());
        try {
            return handler.match(paramValue, row.getOperator(), expectedValue);
        } catch (Exception exp) {
            // Handler failures are logged and make the row false instead of aborting the whole
            // evaluation.
            log.error("condition execute error", exp);
            return false;
        }
    }
}
