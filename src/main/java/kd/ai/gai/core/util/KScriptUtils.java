/*
 * Turns user-written script code for a code action into a runnable JavaScript script and runs it
 * with the platform ScriptExecutor. generateScript puts helper functions first, then wraps the
 * user code in a main function. That function first reads each input parameter from $input and
 * converts it by its declared ParamType. The generated code also sends console.log arguments to
 * __log_content; execScript can bind that name and $input as context variables from its map.
 */
package kd.ai.gai.core.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.bos.script.ScriptExecutor;

public class KScriptUtils {

    /**
     * Only parameters in the action's input group become script variables.
     */
    public static String generateScript(CodeAction action, String code) {
        List<ParamDefinition> paramDefinitions = action.getParamByGroup(action.getInputParamGroup());
        Map<String, ParamType> paramNameToTypeMap = getParamNameToTypeMap(paramDefinitions);
        return generateHelperFunctions() + "\n" + generateMainFunction(paramNameToTypeMap, code);
    }

    /**
     * Each call creates its own executor, and init copies every map entry into the script context
     * as a variable. end runs in finally, so it is reached even when exec throws.
     */
    public static Object execScript(String script, Map<String, Object> map) {
        ScriptExecutor scriptExecutor = ScriptExecutor.create();
        scriptExecutor.init(ctx -> {
            map.forEach(ctx::set);
        });
        scriptExecutor.begin();
        try {
            return scriptExecutor.exec(script);
        } finally {
            scriptExecutor.end();
        }
    }

    /**
     * parseJson uses loose ==, so it returns null for both null and undefined. console.log is
     * replaced so that each call appends its argument array to __log_content. toDate gives null
     * for text that Date cannot parse. toBoolean treats 'false', '0', empty, null and undefined as
     * false.
     */
    private static String generateHelperFunctions() {
        // toNumber returns the parseInt result when it equals the parseFloat result, and the float
        // otherwise. Examples: '42' gives 42, '3.5' gives 3.5 and 'abc' gives NaN, while '12px'
        // gives 12 because both parses stop at the first invalid character.
        return "function parseJson(input) {\n" +
                "  if (input == null) return null;\n" +
                "  return JSON.parse(input);\n" +
                "}\n\n" +
                "(function() {\n" +
                "    console.log = function() {\n" +
                "        var args = Array.prototype.slice.call(arguments);\n" +
                "        __log_content.add(args);\n" +
                "    };\n" +
                "})();\n\n" +
                "function toDate(input) {\n" +
                "  if (input == null) return null;\n" +
                "  const date = new Date(input);\n" +
                "  return isNaN(date.getTime()) ? null : date;\n" +
                "}\n\n" +
                "function toBoolean(input) {\n" +
                "  if (input === 'false' || input === '0' || input === '' || input === null || input === undefined) {\n" +
                "    return false;\n" +
                "  }\n" +
                "  return Boolean(input);\n" +
                "}\n\n" +
                "function toNumber(input) {\n" +
                "  if (input == null) return NaN;\n" +
                "  if (typeof input === 'number') return input;\n" +
                "  const num1 = parseInt(input);\n" +
                "  const num2 = parseFloat(input);\n" +
                "  if (isNaN(num1)) {\n" +
                "    return NaN;\n" +
                "  } else if (num1 == num2) {\n" +
                "    return num1;\n" +
                "  } else {\n" +
                "    return num2;\n" +
                "  }\n" +
                "}";
    }

    /**
     * Emits one var per parameter, in the map's iteration order, read with $input.get by name.
     * Non-basic types are JSON-parsed. STRING turns null into an empty string, and INTEGER and
     * FLOAT both go through toNumber. Example: an INTEGER parameter n yields var n =
     * $input.get('n'); followed by n = toNumber(n);.
     */
    private static String generateVariableDeclarations(Map<String, ParamType> paramNameToTypeMap) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ParamType> entry : paramNameToTypeMap.entrySet()) {
            String varName = entry.getKey();
            ParamType type = entry.getValue();

            // 统一获取参数值
            sb.append("  var ").append(varName).append(" = $input.get('").append(varName).append("');\n");

            if (!type.isBasic()) {
                sb.append("  ").append(varName).append(" = parseJson(").append(varName).append(");\n");
            } else {
                // 基本类型处理
                if (type == ParamType.STRING) {
                    sb.append("  ").append(varName).append(" = ").append(varName).append(" != null ? ").append(varName).append(".toString() : '';\n");
                } else if (type == ParamType.INTEGER || type == ParamType.FLOAT) {
                    sb.append("  ").append(varName).append(" = toNumber(").append(varName).append(");\n");
                } else if (type == ParamType.BOOLEAN) {
                    sb.append("  ").append(varName).append(" = toBoolean(").append(varName).append(");\n");
                } else if (type == ParamType.DATE) {
                    sb.append("  ").append(varName).append(" = toDate(").append(varName).append(");\n");
                } else if (type == ParamType.OBJECT) {
                    sb.append("  ").append(varName).append(" = toObject(").append(varName).append(");\n");
                } else if (type == ParamType.ARRAY) {
                    sb.append("  ").append(varName).append(" = toArray(").append(varName).append(");\n");
                }
                else {
                    sb.append("  // Unsupported type\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Trims the code, splits it on LF or CRLF and indents each line by two spaces to fit inside
     * main. Null or blank code gives an empty body.
     */
    private static String indentCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return "";
        }
        String[] lines = code.trim().split("\\r?\\n");
        StringBuilder indented = new StringBuilder();
        for (String line : lines) {
            indented.append("  ").append(line).append("\n");
        }
        return indented.toString();
    }

    /**
     * The user code follows all variable declarations inside main, so its var names stay local to
     * main; main() is the script's last statement.
     */
    private static String generateMainFunction(Map<String, ParamType> paramNameToTypeMap, String userCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("function main() {\n");
        sb.append(generateVariableDeclarations(paramNameToTypeMap)).append("\n");
        sb.append(indentCode(userCode)).append("\n");
        sb.append("}\n");
        sb.append("main();");
        return sb.toString();
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated parameter name and
     * NullPointerException on a null type.
     */
    private static Map<String, ParamType> getParamNameToTypeMap(List<ParamDefinition> paramDefinitions) {
        return paramDefinitions.stream().collect(Collectors.toMap(ParamDefinition::getName, ParamDefinition::getType));
    }
}
