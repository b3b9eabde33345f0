/*
 * Describes a branch condition as a named list of rows joined by an AND or OR relation, each row
 * comparing a left parameter through an Operator with a value whose kind is given by ValueType.
 * Operator converts in both directions between its own symbols and the platform filter's
 * CompareTypeEnum, and rejects compare types it lacks with a localized business exception. Rows
 * hold an older node-id plus variable-name pair alongside NodeParamPath fields. On first read, a
 * row that has no path turns the older pair into a path, so rows filled only through the older
 * setters still resolve.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.exception.KDBizException;

public class Condition implements Serializable {
    private String name;
    private String desc;
    private RelationType relation;
    private List<Row> conditionRows;

    public enum Operator {
        //数字这类
        GT(">"), GET(">="), LT("<"), LET("<="),
        //字符串这类
        NE("!="), EQ("=="),
        //null这类
        ISNULL("== null"), ISNOTNULL("!= null");

        /**
         * The symbol text; toString returns it and parse matches against it.
         */
        String value;

        Operator(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public CompareTypeEnum toCompareTypeEnum() {
            // Every constant has a case, so the trailing null is reached only if a constant is
            // added without a matching case.
            switch (this) {
                case EQ:
                    return CompareTypeEnum.EQUAL;
                case NE:
                    return CompareTypeEnum.NOTEQUAL;
                case GT:
                    return CompareTypeEnum.GREATER;
                case GET:
                    return CompareTypeEnum.GREATEROREQUAL;
                case LT:
                    return CompareTypeEnum.LESS;
                case LET:
                    return CompareTypeEnum.LESSOREQUAL;
                case ISNULL:
                    return CompareTypeEnum.ISNULL;
                case ISNOTNULL:
                    return CompareTypeEnum.ISNOTNULL;
            }
            return null;
        }

        /**
         * Matches symbols, not constant names, ignoring case. For example, "== NULL" gives ISNULL,
         * while "EQ" or a null argument gives null because no symbol equals them.
         */
        public static Operator parse(String operatorStr) {
            for (Operator op : Operator.values()) {
                if (op.value.equalsIgnoreCase(operatorStr)) {
                    return op;
                }
            }
            return null;
        }

        /**
         * The eight supported compare types map back one to one. Any other type has its display
         * name looked up in FilterMetadata and placed in a KDBizException, so unsupported
         * operators fail loudly instead of returning null. A null argument fails at the switch.
         */
        public static Operator fromCompareTypeEnum(CompareTypeEnum compareTypeEnum) {
            switch (compareTypeEnum) {
                case EQUAL:
                    return EQ;
                case NOTEQUAL:
                    return NE;
                case GREATER:
                    return GT;
                case GREATEROREQUAL:
                    return GET;
                case LESS:
                    return LT;
                case LESSOREQUAL:
                    return LET;
                case ISNULL:
                    return ISNULL;
                case ISNOTNULL:
                    return ISNOTNULL;

                default: {
                    CompareType compareType = FilterMetadata.get().getCompareTypeByCompareTypeId(compareTypeEnum.getId());
                    String msg = ResManager.loadKDString("任务编排暂不支持比较符[%s]", "Condition_0", "ai-gai-core", compareType.getName().getLocaleValue());
                    throw new KDBizException(msg);
                }
            }
        }
    }



    public enum ValueType {
        TEXT, DECIMAL,
        PARAM
    }

    public enum RelationType {
        AND, OR
    }

    public static class Row implements Serializable {
        /**
         * Older addressing by node id and variable name; the getters are deprecated, while the
         * setters still fill these fields so the path getters can build from them. An unset node
         * id stays 0.
         */
        private int leftNodeId;
        private String leftVarName;
        private Operator operator;
        private ValueType valueType;
        private String text;
        private int rightNodeId;
        private String rightVarName;

        /**
         * Built lazily from the older fields when null, then kept; a set path takes precedence
         * over the older fields.
         */
        private NodeParamPath leftParamPath;
        private NodeParamPath rightParamPath;

        @Deprecated
        public int getLeftNodeId() {
            return leftNodeId;
        }

        public void setLeftNodeId(int leftNodeId) {
            this.leftNodeId = leftNodeId;
        }

        @Deprecated
        public String getLeftVarName() {
            return leftVarName;
        }

        public void setLeftVarName(String leftVarName) {
            this.leftVarName = leftVarName;
        }

        public Operator getOperator() {
            return operator;
        }

        public void setOperator(Operator operator) {
            this.operator = operator;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public void setValueType(ValueType valueType) {
            this.valueType = valueType;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Deprecated
        public int getRightNodeId() {
            return rightNodeId;
        }

        public void setRightNodeId(int rightNodeId) {
            this.rightNodeId = rightNodeId;
        }

        @Deprecated
        public String getRightVarName() {
            return rightVarName;
        }

        public void setRightVarName(String rightVarName) {
            this.rightVarName = rightVarName;
        }

        /**
         * A row is valid when an operator is set and the left side is given by either a variable
         * name or a path. Neither the right side nor the value type is checked, so an ISNULL row
         * with no right operand passes.
         */
        public boolean check() {
            if ((leftVarName != null || leftParamPath != null) && operator != null) {
                return true;
            }
            return false;
        }

        public NodeParamPath getLeftParamPath() {
            // For example, leftNodeId 7 and leftVarName "amount" with no path build
            // NodeParamPath("7", migrateParamName("amount")) and store it. Later calls return that
            // same object even if the older fields change afterwards. A null or empty variable
            // name leaves the result null.
            if (leftParamPath == null && StringUtils.isNotEmpty(leftVarName)) {
                leftParamPath = new NodeParamPath(String.valueOf(leftNodeId), LegacyMigrationHelper.migrateParamName(leftVarName));
            }
            return leftParamPath;
        }

        public void setLeftParamPath(NodeParamPath leftParamPath) {
            this.leftParamPath = leftParamPath;
        }

        public NodeParamPath getRightParamPath() {
            // Mirrors getLeftParamPath, using rightNodeId and rightVarName.
            if (rightParamPath == null && StringUtils.isNotEmpty(rightVarName)) {
                rightParamPath = new NodeParamPath(String.valueOf(rightNodeId), LegacyMigrationHelper.migrateParamName(rightVarName));
            }
            return rightParamPath;
        }

        public void setRightParamPath(NodeParamPath rightParamPath) {
            this.rightParamPath = rightParamPath;
        }
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Row> getConditionRows() {
        return conditionRows;
    }

    public void setConditionRows(List<Row> conditionRows) {
        this.conditionRows = conditionRows;
    }

    public RelationType getRelation() {
        return relation;
    }

    public void setRelation(RelationType relation) {
        this.relation = relation;
    }
}
