/*
 * Converts legacy Var/VarMapper flow variables into ParamDefinition objects and migrates flow
 * nodes to the new parameter model. convert builds the definition through convertVar and, when a
 * mapper is given, points it at the mapped node's output. convertType and getOldTypeFromParamDef
 * map between the old VarFieldType and the new ParamType in each direction. Constant values of
 * input variables are parsed by old type through setConstantValue, parseArray and
 * parseObjectArray. migrateNode passes an Action to the migrator for its node type, writes back
 * its parameter groups and, for block-inner nodes, rewrites referenced output names with
 * migrateParamName.
 */
package kd.ai.gai.core.flow.param.legacy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateAskUserAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateCodeAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateEnd;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateJavaPluginAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateLLMAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateLoopAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateMessageAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateParallelAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateRepoAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateRepoReplyAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateStart;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateToolAction;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 旧数据迁移帮助工具
 * 将Var/VarMapper转换为ParamDefinition（保持引用关系）
 */
public class LegacyMigrationHelper {
    
    /**
     * 转换单个Var和VarMapper为ParamDefinition
     * 先转换Var；如果有VarMapper，再设置引用路径
     */
    public static ParamDefinition convert(Var var, VarMapper varMapper) {
        // 首先转换Var为基础ParamDefinition
        ParamDefinition paramDefinition = convertVar(var);
        // Without a mapper the variable keeps only what convertVar produced, including any
        // constant value.
        if (varMapper == null) {
            return paramDefinition;
        }
        NodeParamPath path = new NodeParamPath();
        // The node id is stored as text via String.valueOf, and the output variable name is copied
        // unchanged into the path.
        path.setNodeId(String.valueOf(varMapper.getOutNodeId()));
        path.setOutputParamName(varMapper.getOutVarName());

        paramDefinition.setReferencePath(path);

        // 字符类型，设置为异构引用
        if (VarFieldType.STRING.getType().equals(var.getType())) {
            // Only variables whose type code equals the STRING type code are marked as
            // heterogeneous references; other types are left unmarked.
            paramDefinition.setHeterogeneousReference(true);
        }

        return paramDefinition;
    }

    /**
     * Builds a definition from the Var alone, with no reference information; convert adds the
     * reference afterwards.
     */
    public static ParamDefinition convertVar(Var var) {
        // 根据Var类型创建相应的ParamDefinition
        VarFieldType oldType = var.getVarFieldType();
        // The old type drives both the definition class chosen below and, later, how the constant
        // text is parsed.
        ParamType newType = convertType(oldType);


        // 创建参数定义
        ParamDefinition paramDef;

        if (newType == ParamType.OBJECT) {
            paramDef = new ObjectParamDefinition(var.getName());
        } else if (newType == ParamType.ARRAY) {
            // The element type comes from the Var's item field type: a non-object item becomes a
            // basic definition named "item", an object item an ObjectParamDefinition named "item".
            ParamType itemType = convertType(var.getItemVarFieldType());
            if (itemType != ParamType.OBJECT) {
                BasicParamDefinition itemDef = new BasicParamDefinition("item", itemType);
                paramDef = new ArrayParamDefinition(var.getName(), itemDef);
            } else {
                paramDef = new ArrayParamDefinition(var.getName(), new ObjectParamDefinition("item"));
            }
        } else {
            paramDef = new BasicParamDefinition(var.getName(), newType);
        }

        // 设置描述
        paramDef.setDescription(var.getDesc());

        // 设置方向和可见性
        if (var.isInput()) {
            paramDef.setDirection(ParamDirection.INPUT);
        } else {
            // Every non-input variable becomes a public output; inputs get no visibility set here.
            paramDef.setDirection(ParamDirection.OUTPUT);
            paramDef.setVisibility(ParamVisibility.PUBLIC);
        }
        // Only inputs with non-empty text get a constant; output values are never carried over.
        if (var.isInput() && var.getValue() != null && !var.getValue().isEmpty()) {
            setConstantValue(paramDef, var.getValue(), oldType);
        }
        return paramDef;
    }

    public static ParamDefinition convertVarMapper(VarMapper mapper, ParamType defaultType) {
        String inVarName = mapper.getInVarName();
        if (StringUtils.isBlank(inVarName)) {
            // A blank input name falls back to the literal "none" so the definition still has a
            // name.
            inVarName = "none";
        }
        // The caller supplies the type because a VarMapper carries none; the result is an INPUT
        // basic definition that references the mapped output.
        BasicParamDefinition paramDef = new BasicParamDefinition(inVarName, defaultType);
        paramDef.setDirection(ParamDirection.INPUT);
        // 数据转换
        NodeParamPath path = new NodeParamPath();
        path.setNodeId(String.valueOf(mapper.getOutNodeId()));
        path.setOutputParamName(mapper.getOutVarName());

        paramDef.setReferencePath(path);

        return paramDef;
    }

    /**
     * 旧类型映射到新类型
     */
    public static ParamType convertType(VarFieldType oldType) {
        // A null oldType makes the switch throw NullPointerException. The three array types all
        // collapse to ARRAY, so the element type is lost here and convertVar takes it from the
        // item field type instead.
        switch (oldType) {
            case STRING:
                return ParamType.STRING;
            case INTEGER:
                return ParamType.INTEGER;
            case OBJECT:
                return ParamType.OBJECT;
            case ARRAY_STRING:
            case ARRAY_INTEGER:
            case ARRAY_OBJECT:
                return ParamType.ARRAY;
            default:
                // Any old type not listed above is treated as STRING.
                return ParamType.STRING; // 默认类型
        }
    }

    /**
     * 将新类型转换为旧类型（对于不支持的，返回默认值）
     */
    public static VarFieldType getOldTypeFromParamDef(ParamDefinition paramDefinition) {
        if (paramDefinition == null) {
            return null;
        }
        ParamType newType = paramDefinition.getType();
        switch (newType) {
            case STRING:
                return VarFieldType.STRING;
            case INTEGER:
                return VarFieldType.INTEGER;
            case OBJECT:
                return VarFieldType.OBJECT;
            case ARRAY:
                // An ARRAY definition must be an ArrayParamDefinition with a non-null item
                // definition, or the cast or getType call fails; e.g. an array of INTEGER items
                // maps back to ARRAY_INTEGER.
                ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
                ParamDefinition itemDefinition = arrayParamDefinition.getItemDefinition();
                ParamType itemDefinitionType = itemDefinition.getType();
                switch (itemDefinitionType) {
                    case STRING:
                        return VarFieldType.ARRAY_STRING;
                    case INTEGER:
                        return VarFieldType.ARRAY_INTEGER;
                    case OBJECT:
                        return VarFieldType.ARRAY_OBJECT;
                    default:
                        // Item types with no old equivalent, such as nested arrays, fall back to
                        // ARRAY_STRING.
                        return VarFieldType.ARRAY_STRING;
                }
        }
        // Scalar types other than STRING, INTEGER and OBJECT also map back to STRING, so the round
        // trip does not keep them.
        return VarFieldType.STRING;
    }

    /**
     * 获取集合类型的元素类型（从旧类型推断）
     */
    public static ParamType getNewItemTypeFromOldListType(VarFieldType oldListType) {
        switch (oldListType) {
            case ARRAY_STRING:
                return ParamType.STRING;
            case ARRAY_INTEGER:
                return ParamType.INTEGER;
            case ARRAY_OBJECT:
                return ParamType.OBJECT;
            default:
                // Only the three array types have an item type; any scalar type throws here.
                throw new IllegalArgumentException(ResManager.loadKDString("无法解析列表类型: %1$s",
                        "LegacyMigrationHelper_0", "ai-gai-core", oldListType.getType()));
        }
    }

    /**
     * 设置常量值
     */
    private static void setConstantValue(ParamDefinition paramDef, String value, VarFieldType oldType) {
        if (value == null || value.isEmpty()) {
            return;
        }

        // Any parse failure, including NumberFormatException and the IllegalArgumentException from
        // parseObjectArray, is only printed to standard error, so migration continues and the
        // parameter simply has no constant.
        try {
            // The switch keys on the old type, so STRING and INTEGER rely on convertVar having
            // built a BasicParamDefinition; e.g. INTEGER text "42" becomes constant 42, while "4x"
            // throws and is caught below.
            switch (oldType) {
                case STRING:
                    ((BasicParamDefinition) paramDef).setStringValue(value);
                    break;
                case INTEGER:
                    int intValue = Integer.parseInt(value);
                    ((BasicParamDefinition) paramDef).setIntegerValue(intValue);
                    break;
                case ARRAY_STRING:
                    List<Object> stringList = parseArray(value, false);
                    paramDef.setConstantValue(stringList);
                    break;
                case ARRAY_INTEGER:
                    List<Object> intList = parseArray(value, true);
                    paramDef.setConstantValue(intList);
                    break;
                case ARRAY_OBJECT:
                    List<Object> objList = parseObjectArray(value);
                    paramDef.setConstantValue(objList);
                    break;
                // OBJECT and any other type store no constant.
                default:
                    // 其他类型不设置常量值
                    break;
            }
        } catch (Exception e) {
            // 解析失败时输出警告，不设置常量值
            System.err.println(
                    ResManager.loadKDString("警告: 无法解析参数[%1$s]的值: %2$s", "LegacyMigrationHelper_1", "ai-gai-core",
                            paramDef.getName(),   e.getMessage()));

        }
    }

    /**
     * 解析数组字符串
     */
    private static List<Object> parseArray(String arrayStr, boolean isInteger) {
        List<Object> result = new ArrayList<>();

        try {
            // 尝试JSON解析
            ObjectMapper mapper = new ObjectMapper();
            // A JSON array is read first; e.g. ["1",2] with isInteger gives [1, 2], the string
            // converted by parseInt and the number kept as Jackson produced it.
            result = mapper.readValue(arrayStr, List.class);

            // 如果是整数数组，转换类型
            if (isInteger) {
                for (int i = 0; i < result.size(); i++) {
                    Object item = result.get(i);
                    if (!(item instanceof Number)) {
                        result.set(i, Integer.parseInt(item.toString()));
                    }
                }
            }
        } catch (Exception e) {
            // JSON解析失败，尝试简单分割
            String[] items = arrayStr.split(",");
            // Text that is not a JSON array is split on commas and trimmed: "a, b" gives
            // ["a","b"], and with isInteger "1, 2,3" gives [1,2,3]; a non-numeric part throws out
            // to setConstantValue.
            for (String item : items) {
                if (isInteger) {
                    result.add(Integer.parseInt(item.trim()));
                } else {
                    result.add(item.trim());
                }
            }
        }

        return result;
    }

    /**
     * 解析对象数组字符串
     */
    private static List<Object> parseObjectArray(String arrayStr) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Object arrays have no split fallback: invalid JSON becomes an
            // IllegalArgumentException that wraps the parser error.
            return mapper.readValue(arrayStr, List.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("无法解析对象数组: %1$s", "LegacyMigrationHelper_3", "ai-gai-core", e.getMessage()),
                    e);
        }
    }

    /**
     * Mutates the given Action in place; nothing is returned.
     */
    public static void migrateNode(Action action) {
        ProcessNodeType nodeType = action.getNodeType();
        // Each listed node type is wrapped in its matching migrator and migrateParams is called;
        // the cast assumes the Action's class matches its node type. Unlisted types skip this
        // step, and a null node type makes the switch throw.
        switch (nodeType) {
            case Start:
                MigrateStart start = new MigrateStart((Start) action);
                start.migrateParams();
                break;
            case End:
                MigrateEnd end = new MigrateEnd((End) action);
                end.migrateParams();
                break;
            case Message:
                MigrateMessageAction messageAction = new MigrateMessageAction((MessageAction) action);
                messageAction.migrateParams();
                break;
            case Repo:
                MigrateRepoAction repoAction = new MigrateRepoAction((RepoAction) action);
                repoAction.migrateParams();
                break;
            case RepoReply:
                MigrateRepoReplyAction repoReplyAction = new MigrateRepoReplyAction((RepoReplyAction) action);
                repoReplyAction.migrateParams();
                break;
            case Loop:
                MigrateLoopAction loopAction = new MigrateLoopAction((LoopAction) action);
                loopAction.migrateParams();
                break;
            case Parallel:
                MigrateParallelAction parallelAction = new MigrateParallelAction((ParallelAction) action);
                parallelAction.migrateParams();
                break;
            case Llm:
                MigrateLLMAction llmAction = new MigrateLLMAction((LLMAction) action);
                llmAction.migrateParams();
                break;
            case CusOption:
            case PresetOption:
                // Custom and preset option nodes share the Java plugin migrator.
                MigrateJavaPluginAction javaPluginAction = new MigrateJavaPluginAction((JavaPluginAction) action);
                javaPluginAction.migrateParams();
                break;
            case AskUser:
                MigrateAskUserAction askUserAction = new MigrateAskUserAction((AskUserAction) action);
                askUserAction.migrateParams();
                break;
            case Code:
                MigrateCodeAction codeAction = new MigrateCodeAction((CodeAction) action);
                codeAction.migrateParams();
                break;
            case Tool:
                MigrateToolAction toolAction = new MigrateToolAction((ToolAction) action);
                toolAction.migrateParams();
                break;
        }
        // 重新设置下参数分组
        String inputParamGroup = action.getInputParamGroup();
        // Each group is read and passed straight back to its own setter, after the migrator has
        // run.
        String outputParamGroup = action.getOutputParamGroup();
        action.setInputParamGroup(inputParamGroup);
        action.setOutputParamGroup(outputParamGroup);

        // 内部模式下修复参数名称
        if (action.isBlockInnerNode()) {
            // Inside a block, referenced output names are rewritten to the new array naming;
            // parameters that are not references are skipped.
            List<ParamDefinition> paramDefinitionList = action.getParamByDirection(ParamDirection.INPUT, ParamDirection.OUTPUT, ParamDirection.BOTH);
            paramDefinitionList.forEach(paramDefinition -> {
                if (!paramDefinition.isReference()) {
                    return;
                }
                String refParamName = paramDefinition.getReferencePath().getOutputParamName();
                String newParamName = migrateParamName(refParamName);
                // The path is only written when the name actually changes.
                if (!newParamName.equals(refParamName)) {
                    paramDefinition.getReferencePath().setOutputParamName(newParamName);
                }
            });
        }
    }

    public static String migrateParamName(String paramName) {
        // Null or empty names are returned unchanged.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(paramName)) {
            return paramName;
        }
        // 如果是数组元素
        if(paramName.endsWith("{{item}}")) {
            // Every ".{{item}}" occurrence becomes "[index]"; e.g. "list.{{item}}" gives
            // "list[index]", while a bare "{{item}}" with no dot before it stays unchanged. A name
            // ending in "{{index}}" is replaced whole by the factory's array index name, dropping
            // any prefix.
            return paramName.replace(String.format(".%s", "{{item}}"), "[index]");
        } else if(paramName.endsWith("{{index}}")) {
            // 如果是数组元素下标
            return VariableBuilderFactory.getArrayItemIndexParamName();
        }
        // Names ending in neither marker pass through untouched.
        return paramName;
    }
}
