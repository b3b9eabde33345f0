/*
 * Turns a user's JavaScript snippet into a full Rhino script, runs it through the platform
 * ScriptExecutor, and maps results and errors back for the flow engine. generateScript joins a
 * console.log hook that writes to the __log_content list, JavaScript helpers that convert each
 * $input entry using the types in __param_types, and a function wrapper that turns those entries
 * into local variables before the user code runs. Two pieces of instance state link the calls.
 * generateScript records userCodeStartLine, which formatException later uses to map error lines.
 * executeScript stores scriptExecutor, which convertScriptResultToJson needs, so a non-String
 * result can only be converted after a run on the same instance.
 */
package kd.ai.gai.core.flow.script.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.script.IScriptGenerator;
import kd.ai.gai.core.flow.script.RhinoExceptionHandler;
import kd.ai.gai.core.flow.script.RhinoResultConverter;
import kd.ai.gai.core.flow.script.ScriptLanguage;
import kd.ai.gai.core.flow.script.kclass.KDispatchServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptContext;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KScope;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

/**
 * JavaScript代码生成器实现
 *
 */
public class JavaScriptGenerator implements IScriptGenerator {

    // JavaScript变量名验证正则：必须以字母、下划线或$开头，后续可以包含字母、数字、下划线、$
    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[a-zA-Z_$][a-zA-Z0-9_$]*$");

    // JavaScript保留字列表
    private static final List<String> RESERVED_WORDS = Arrays.asList(
            "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do",
            "else", "export", "extends", "false", "finally", "for", "function", "if", "import", "in",
            "instanceof", "let", "new", "null", "return", "super", "switch", "this", "throw", "true",
            "try", "typeof", "var", "void", "while", "with", "yield", "console", "undefined", "eval",
            "arguments", "async", "await", "static", "implements", "interface", "package", "private",
            "protected", "public", "global", "window", "document", "navigator", "location", "history",
            "localStorage", "sessionStorage", "setTimeout", "setInterval", "clearTimeout", "clearInterval",
            "Promise", "Array", "Object", "String", "Number", "Boolean", "Date", "RegExp", "JSON",
            "Math", "Error", "TypeError", "ReferenceError"
    );

    /**
     * Line count of the generated text that comes before the user's first line. generateScript
     * sets it, and formatException passes it to RhinoExceptionHandler so that engine line numbers
     * can be shifted back into user-code lines.
     */
    private int userCodeStartLine;
    /**
     * Set by each executeScript call and read by convertScriptResultToJson. It stays null until
     * the first execution.
     */
    private ScriptExecutor scriptExecutor;

    @Override
    public ScriptLanguage getSupportedLanguage() {
        return ScriptLanguage.JAVASCRIPT;
    }

    @Override
    public String generateScript(CodeAction action, String userCode) {
        // The sections are appended in a fixed order because each depends on the ones before it.
        // The console hook must exist before user code logs anything, and the conversion helpers
        // and the reassigned $input must exist before the wrapper evaluates variables from
        // $processedInput.
        StringBuilder script = new StringBuilder();

        // 1. 添加工具函数
        script.append(generateUtilityFunctions()).append("\n\n");

        // 2. 添加console.log日志，日志消息加入到__log_content
        script.append(generateConsoleLogInterception()).append("\n\n");

        // 3. 添加输入变量注入支持
        script.append(generateVariableInjection()).append("\n\n");
        // String.split drops trailing empty strings, so the blank lines added by the final "\n\n"
        // are not counted here. Only lines that hold text count toward the offset.
        userCodeStartLine = script.toString().split("\n").length;
        // 使用generatorEvalVar的行数
        userCodeStartLine += generatorEvalVar().split("\n").length;
        userCodeStartLine += 5; // 再加上"(function(){"和一个换行符,和"})();"以及一个换行符

        // 4. 执行用户代码
        script.append(generateExecutionWrapper(userCode));

        return script.toString();
    }

    @Override
    public Object executeScript(String script, Map<String, Object> context) throws Exception {
        // The generated console.log calls __log_content.add(message), so the script context must
        // contain this list before execution. An existing list supplied by the caller is kept and
        // appended to.
        if (!context.containsKey("__log_content")) {
            context.put("__log_content", new ArrayList<>());
        }

        // 初始化 ScriptExecutor
        scriptExecutor = ScriptExecutor.create();
        // Every context entry, including the input map and any __param_types, becomes a variable
        // in the script scope under its map key.
        scriptExecutor.init(ctx -> context.forEach(ctx::set));
        scriptExecutor.begin();
        try {
            // Loaded after begin and before exec, so the helper class is available to the script
            // when it runs.
            scriptExecutor.getContext().require(
                    KDispatchServiceHelper.class.getName());
            return scriptExecutor.exec(new String[]{script});
        } finally {
            // end runs even when exec throws, so the executor is always closed. The exception
            // still propagates to the caller, typically for formatException.
            scriptExecutor.end();
        }
    }

    @Override
    public String getDefaultTemplate() {
        // Mirrors the wrapper's behaviour: parameters appear as bare variables, and a top-level
        // return is allowed because the code runs inside a function.
        String template = "// 参数访问：直接使用参数名\n"
                + "// 注意：避免使用 var 参数名 = 参数名 的方式重新声明参数变量，这会导致变量值变为 undefined。\n"
                + "\n"
                + "function processData(data) {\n"
                + "    console.log('Processing:', data);\n"
                + "}\n"
                + "processData('Hello World');\n"
                + "\n"
                + "// 返回方式：\n"
                + "// 多值：return {success: true, message: 'Hello'}\n"
                + "// 单值：return 'Hello' （输出到output变量）\n"
                + "return {\n"
                + "    success: true,\n"
                + "    message: 'Processing completed'\n"
                + "};";
        return template;
    }

	@Override
	public List<ParamDefinition> getDefaultOutputParams() {
		// The two outputs match the keys returned by the default template, success and message.
		List<ParamDefinition> defaultOutputParams = new ArrayList<>();
		BasicParamDefinition firstOutputParamDefinition = ParamDefinitionBuilder.bool("success")
				.asOutput().makePrivate().build();
		BasicParamDefinition secondOutputParamDefinition = ParamDefinitionBuilder.string("message")
				.asOutput().makePrivate().build();
		defaultOutputParams.add(firstOutputParamDefinition);
		defaultOutputParams.add(secondOutputParamDefinition);
		return defaultOutputParams;
	}

    @Override
    public String validateSyntax(String userCode) {
        // Blank or whitespace-only code is rejected before the bracket checks run.
        if (userCode == null || userCode.trim().isEmpty()) {
            return ResManager.loadKDString("代码不能为空", "JavaScriptGenerator_0", "ai-gai-core", new Object[0]);
        }

        // 基础语法检查
        if (!isBalancedBraces(userCode)) {
            return ResManager.loadKDString("代码中存在不匹配的花括号", "JavaScriptGenerator_1", "ai-gai-core", new Object[0]);
        }

        // Parentheses are checked only after braces are balanced, so a snippet with both problems
        // reports only the brace error.
        if (!isBalancedParentheses(userCode)) {
            return ResManager.loadKDString("代码中存在不匹配的括号", "JavaScriptGenerator_2", "ai-gai-core", new Object[0]);
        }

        return null;
    }

    @Override
    public String validateInputParams(Map<String, Object> inputParams) {
        // Null and empty maps are both accepted, because there are no names to check.
        if (inputParams == null || inputParams.isEmpty()) {
            return null; // 空参数表是合法的
        }

        // These localized templates use positional %1$s and %2$s markers, which String.format
        // fills in later.
        String ERROR_INVALID_PARAMS = ResManager.loadKDString("入参包含无效的参数名: %1$s", "JavaScriptGenerator_3", "ai-gai-core", new Object[0]);
        String ERROR_RESERVED_WORDS = ResManager.loadKDString("入参包含JavaScript保留字: %1$s", "JavaScriptGenerator_4", "ai-gai-core", new Object[0]);
        String ERROR_MIXED = ResManager.loadKDString("入参包含无效的参数名: %1$s; 入参包含JavaScript保留字: %2$s", "JavaScriptGenerator_5", "ai-gai-core", new Object[0]);

        List<String> invalidParams = new ArrayList<>();
        List<String> reservedWordParams = new ArrayList<>();

        // 第一步：检查所有参数的有效性
        for (String paramName : inputParams.keySet()) {
            // A null or blank key is reported with a placeholder text instead of its value, and no
            // further checks are run on it.
            if (paramName == null || paramName.trim().isEmpty()) {
                invalidParams.add(ResManager.loadKDString("(空参数名)", "JavaScriptGenerator_6", "ai-gai-core", new Object[0]));
                continue;
            }

            String trimmedName = paramName.trim();

            // 检查是否为合法的JavaScript标识符
            if (!isValidJavaScriptVariableName(trimmedName)) {
                // A name with a bad format is only ever reported as invalid, even if it is also a
                // reserved word. For example, " a-b " is trimmed to "a-b" and fails the pattern,
                // while "class" passes the pattern and lands in reservedWordParams.
                invalidParams.add(ResManager.loadKDString("%1$s (无效的JavaScript标识符格式)", "JavaScriptGenerator_7", "ai-gai-core", new Object[]{trimmedName}));
            } else if (isJavaScriptReservedWord(trimmedName)) {
                // 只有当参数名格式合法但是是保留字时，才记录为保留字错误
                reservedWordParams.add(trimmedName);
            }
        }

        // 第二步：根据错误情况生成最终结果
        if (invalidParams.isEmpty() && reservedWordParams.isEmpty()) {
            return null; // 所有参数都合法
        }

        // With both kinds of problem, for example keys "a-b" and "class", the mixed template lists
        // "a-b (…)" in its first slot and "class" in its second.
        if (!invalidParams.isEmpty() && !reservedWordParams.isEmpty()) {
            // 两种错误都存在，返回混合错误
            return String.format(ERROR_MIXED,
                    String.join(", ", invalidParams),
                    String.join(", ", reservedWordParams));
        } else {
            // 只有一种类型的错误
            if (!invalidParams.isEmpty()) {
                return String.format(ERROR_INVALID_PARAMS, String.join(", ", invalidParams));
            } else {
                return String.format(ERROR_RESERVED_WORDS, String.join(", ", reservedWordParams));
            }
        }
    }
    
    /**
     * 检查是否为合法的JavaScript变量名
     * JavaScript变量名规则：
     * 1. 以字母、下划线(_)、美元符号($)开头
     * 2. 后续可以包含字母、数字、下划线、美元符号
     * 3. 不能包含空格、连字符、点号等特殊字符
     * 
     * @param name 参数名
     * @return 是否为合法的JavaScript标识符
     */
    private boolean isValidJavaScriptVariableName(String name) {
        // The caller already trims the name, but the check is repeated here, so the method can
        // take untrimmed input on its own.
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        
        String trimmedName = name.trim();
        return VALID_NAME_PATTERN.matcher(trimmedName).matches();
    }
    
    /**
     * 检查是否为JavaScript保留字
     * 
     * @param name 参数名
     * @return 是否为JavaScript保留字
     */
    private boolean isJavaScriptReservedWord(String name) {
        if (name == null) {
            return false;
        }
        
        String trimmedName = name.trim();
        // The lowercased name is looked up in the list with an exact string match.
        return RESERVED_WORDS.contains(trimmedName.toLowerCase());
    }

    @Override
    public String formatException(Exception exception) {
        // Only Rhino exceptions get the line mapping, so this branch depends on generateScript
        // having set userCodeStartLine on this instance.
        if (exception instanceof RhinoException) {
            RhinoException e = (RhinoException) exception;
            RhinoExceptionHandler handler = new RhinoExceptionHandler(userCodeStartLine);
            return handler.handleException(e);
        } else {
            // 处理非 RhinoException 类型的异常
            String message = getExceptionMessage(exception);
            String exceptionType = exception.getClass().getSimpleName();

            // 如果消息有用，直接返回格式化的消息
            if (message != null && !message.trim().isEmpty()) {
                // Gives the simple class name followed by the first non-blank message that
                // getExceptionMessage found, for example "IllegalStateException: busy".
                return String.format("%s: %s", exceptionType, message);
            }

            // 否则返回替代消息
            return String.format("%s: %s", exceptionType, getAlternativeMessage(exception));
        }
    }

    @Override
    public String convertScriptResultToJson(Object result) {
        // Strings are returned unchanged. Any other value needs the Rhino context and scope from
        // the last executeScript call.
        if (result instanceof String) {
            return result.toString();
        }
        if (this.scriptExecutor == null) {
            throw new RuntimeException("scriptExecutor is null");
        }
        ScriptContext context = this.scriptExecutor.getContext();
        if (!(context instanceof KContext)) {
            throw new RuntimeException("scriptExecutor.getContext() is not an instance of org.mozilla.javascript.Context");
        }
        // The converter needs a Rhino Context together with the KScope, so the platform context is
        // cast to both.
        KContext kContext = (KContext) context;
        KScope scope = kContext.getScope();
        return RhinoResultConverter.convertUsingRhinoJson(result, (Context) kContext, scope);
    }

    /**
     * 获取异常消息，尝试各种方式获取有意义的消息
     */
    private String getExceptionMessage(Exception e) {
        // 尝试获取标准消息
        String message = e.getMessage();
        // The fallbacks run in order: the message, then the localized message, then the first
        // non-blank message found walking down the cause chain. Null is returned only if none of
        // these has text.
        if (message != null && !message.trim().isEmpty()) {
            return message;
        }

        // 尝试获取本地化消息
        String localizedMessage = e.getLocalizedMessage();
        if (localizedMessage != null && !localizedMessage.trim().isEmpty()) {
            return localizedMessage;
        }

        // 尝试从cause获取消息
        Throwable cause = e.getCause();
        while (cause != null) {
            String causeMessage = cause.getMessage();
            if (causeMessage != null && !causeMessage.trim().isEmpty()) {
                // The prefix shows that the text came from a nested cause, not from the top-level
                // exception.
                return "Caused by: " + causeMessage;
            }
            cause = cause.getCause();
        }

        return null;
    }

    /**
     * 获取替代消息，用于消息为null时提供有意义的信息
     */
    private String getAlternativeMessage(Exception e) {
        // 基于异常类型提供常见异常的通用消息
        if (e instanceof ArrayIndexOutOfBoundsException) {
            // The order of these checks matters. NumberFormatException is a subclass of
            // IllegalArgumentException, so it must be tested first to keep its more specific text.
            return handleArrayIndexOutOfBoundsException((ArrayIndexOutOfBoundsException) e);
        } else if (e instanceof NullPointerException) {
            return "Attempted to use a null reference";
        } else if (e instanceof ClassCastException) {
            return "Invalid type conversion";
        } else if (e instanceof NumberFormatException) {
            return "Invalid number format";
        } else if (e instanceof IllegalArgumentException) {
            return "Invalid argument provided";
        } else if (e instanceof IllegalStateException) {
            return "Object is in an invalid state";
        }

        // 如果以上都不适用，尝试从堆栈跟踪获取信息
        return getStackTraceInfo(e);
    }

    /**
     * 从堆栈跟踪中获取关键信息
     */
    private String getStackTraceInfo(Exception e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            // Only the top frame is used, which is where the exception was created.
            StackTraceElement firstElement = stackTrace[0];
            return String.format("Error at %s.%s(line %d)",
                    firstElement.getClassName(),
                    firstElement.getMethodName(),
                    firstElement.getLineNumber());
        }

        return "No additional information available";
    }

    /**
     * 处理 ArrayIndexOutOfBoundsException，尝试从 toString() 提取有用信息
     */
    private String handleArrayIndexOutOfBoundsException(ArrayIndexOutOfBoundsException e) {
        String toString = e.toString();
        if (toString != null && toString.contains(":")) {
            // Takes the text after the first colon of toString. For example, "X: 7" gives "Array
            // index out of bounds: 7".
            String[] parts = toString.split(":");
            if (parts.length > 1) {
                return "Array index out of bounds: " + parts[1].trim();
            }
        }
        return "Array index is out of valid range";
    }

    /**
     * 生成工具函数
     */
    private String generateUtilityFunctions() {
        // Currently contributes only the empty string. generateScript still appends its "\n\n"
        // separator, and that separator is not counted in userCodeStartLine.
        return "";
    }

    /**
     * 生成console.log拦截代码
     */
    private String generateConsoleLogInterception() {
        // Logged arguments are joined with spaces. Strings are kept as they are, undefined and
        // null become words, objects are JSON-stringified ('[Object]' if that throws), and
        // everything else goes through String(). For example, console.log('n', 3, {a:1}) stores "n
        // 3 {"a":1}".
        return "// == Console.log劫持 ==\n" +
                "if (typeof console === 'undefined') {\n" +
                "    this.console = {};\n" +
                "}\n" +
                "\n" +
                "console.log = function() {\n" +
                "    var args = Array.prototype.slice.call(arguments);\n" +
                "    var message = args.map(function(arg) {\n" +
                "        if (typeof arg === 'string') return arg;\n" +
                "        if (typeof arg === 'undefined') return 'undefined';\n" +
                "        if (arg === null) return 'null';\n" +
                "        if (typeof arg === 'object') {\n" +
                "            try {\n" +
                "                return JSON.stringify(arg);\n" +
                "            } catch (e) {\n" +
                "                return '[Object]';\n" +
                "            }\n" +
                "        }\n" +
                "        return String(arg);\n" +
                "    }).join(' ');\n" +
                "    __log_content.add(message);\n" +
                "};";
    }

    /**
     * 生成变量注入支持
     */
    private String generateVariableInjection() {
        // The order matters: $processedInput must be declared before the conversion loop fills it,
        // and $input is reassigned to it only at the end.
        StringBuilder injection = new StringBuilder();

        injection.append("// == 变量注入支持 ==\n");

        // 1. 创建 $processedInput 对象并处理输入参数
        injection.append(generateVariableDeclaration());

        // 2. 基于ParamType的精确类型转换逻辑
        injection.append(generateTypeConversionLogic());

        // 3. 参数处理与变量名校验函数
        injection.append(generateVariableValidation());

        // 4. 重新定义 $input 指向处理后的参数
        injection.append(generateInputRedefinition());

        return injection.toString();
    }

    private String generateVariableDeclaration() {
        return "// 创建处理后的参数对象\n" +
                "var $processedInput = {};\n\n";
    }

    private String generateTypeConversionLogic() {
        StringBuilder code = new StringBuilder();

        code.append("// 基于ParamType的精确类型转换\n");
        code.append(generateTypeConversionFunctions());
        code.append(executeParameterConversion());

        return code.toString();
    }

    private String generateTypeConversionFunctions() {
        StringBuilder functions = new StringBuilder();

        functions.append("// == 类型转换函数 ==\n")
                .append("function convertParamByType(paramValue, paramType) {\n")
                .append("    if (paramValue == null || paramValue == undefined || (typeof paramValue == 'string' && (!paramValue || paramValue === '')) ) {\n")
                .append("        return paramValue;\n")
                .append("    }\n")
                .append("    \n")
                .append("    switch (paramType) {\n")
                .append("        case 'String':\n")
                .append("            return String(paramValue);\n")
                .append("            \n")
                .append("        case 'Integer':\n")
                .append("            if (typeof paramValue === 'number') return paramValue;\n")
                .append("            var intValue = parseInt(paramValue) > 9007199254740991 ? paramValue : parseInt(paramValue);\n")
                .append("            return isNaN(intValue) ? 0 : intValue;\n")
                .append("            \n")
                .append("        case 'Float':\n")
                .append("            if (typeof paramValue === 'number') return paramValue;\n")
                .append("            var floatValue = parseFloat(paramValue);\n")
                .append("            return isNaN(floatValue) ? 0.0 : floatValue;\n")
                .append("            \n")
                .append("        case 'Boolean':\n")
                .append("            if (typeof paramValue === 'boolean') return paramValue;\n")
                .append("            if (typeof paramValue === 'string') {\n")
                .append("                var lower = paramValue.toLowerCase();\n")
                .append("                return lower == 'true' || lower == '1' || lower == 'yes' || lower == 'on';\n")
                .append("            }\n")
                .append("            return Boolean(paramValue);\n")
                .append("            \n")
                .append("        case 'Date':\n")
                .append("            if (paramValue instanceof Date) return paramValue;\n")
                .append("            if (typeof paramValue === 'string' || typeof paramValue === 'number') {\n")
                .append("                var dateValue = new Date(paramValue);\n")
                .append("                if (!isNaN(dateValue.getTime())) {\n")
                .append("                    return dateValue;\n")
                .append("                }\n")
                .append("            }\n")
                .append("            return null;\n")
                .append("            \n")
                .append("        case 'Object':\n")
                .append("            if (typeof paramValue === 'object' && paramValue !== null) return paramValue;\n")
                .append("            if (typeof paramValue === 'string') {\n")
                .append("                try {\n")
                .append("                    return JSON.parse(paramValue);\n")
                .append("                } catch (e) {\n")
                .append("                    return {};\n")
                .append("                }\n")
                .append("            }\n")
                .append("            return paramValue;\n")
                .append("            \n")
                .append("        case 'Array':\n")
                .append("            if (Array.isArray(paramValue)) return paramValue;\n")
                .append("            if (typeof paramValue === 'string') {\n")
                .append("                try {\n")
                .append("                    var parsed = JSON.parse(paramValue);\n")
                .append("                    return Array.isArray(parsed) ? parsed : [parsed];\n")
                .append("                } catch (e) {\n")
                .append("                    return [paramValue];\n")
                .append("                }\n")
                .append("            }\n")
                .append("            return [paramValue];\n")
                .append("            \n")
                .append("        default:\n")
                .append("            return String(paramValue);\n")
                .append("    }\n")
                .append("}\n\n")
                .append("function convertArrayItems(arrayValue, itemType) {\n")
                .append("    if (!Array.isArray(arrayValue) || !itemType) return arrayValue;\n")
                .append("    return arrayValue.map(function(item) {\n")
                .append("        return convertParamByType(item, itemType);\n")
                .append("    });\n")
                .append("}\n\n");

        return functions.toString();
    }

    private String executeParameterConversion() {
        StringBuilder execution = new StringBuilder();

        // Each $input entry is converted into $processedInput. If a name has no entry in
        // __param_types it is treated as 'String'. If __param_types is missing entirely, the
        // looser processParamValue guesswork is used instead.
        execution.append("// 处理参数类型转换\n")
                .append("if (typeof $input !== 'undefined' && $input !== null) {\n")
                .append("    var hasTypeInfo = typeof __param_types !== 'undefined' && __param_types !== null;\n")
                .append("    $input.forEach(function(k, v, i) {\n" +
                        "        var paramName = k;\n" +
                        "        var paramValue = v;\n")
                .append("        var paramType = hasTypeInfo ? (__param_types.get(paramName) || 'String') : 'String';\n")
                .append("        var processedValue;\n")
                .append("        // 处理数组类型的元素类型（如Array<Integer>）\n")
                .append("        if (hasTypeInfo && paramType.indexOf('Array<') == 0 && paramType.indexOf('>') == paramType.length - 1) {\n")
                .append("            var itemType = paramType.substring(6, paramType.length - 1);\n")
                .append("            var arrayValue = convertParamByType(paramValue, 'Array');\n")
                .append("            processedValue = convertArrayItems(arrayValue, itemType);\n")
                .append("        } else if (hasTypeInfo) {\n")
                .append("            // 使用精确类型转换\n")
                .append("            processedValue = convertParamByType(paramValue, paramType);\n")
                .append("        } else {\n")
                .append("            // 回退到原有的启发式转换\n")
                .append("            processedValue = processParamValue(paramValue);\n")
                .append("        }\n")
                .append("        \n")
                .append("        $processedInput[paramName] = processedValue;\n")
                .append("        \n")
                .append("    });\n")
                .append("}\n\n");

        return execution.toString();
    }

    /**
     * Runs inside the wrapper function, so each eval'd var becomes a local variable visible to the
     * user code. Names that fail isValidVariableName, or whose eval throws, are reachable only
     * through $input.
     */
    private static String generatorEvalVar() {
        return "    // 声明变量\n" +
                "    for (var paramName in $processedInput) {\n" +
                "        if (isValidVariableName(paramName)) {\n" +
                "            try {\n" +
                "                eval('var ' + paramName + ' = $processedInput[\"' + paramName + '\"];');\n" +
                "            } catch (e) {\n" +
                "                // 变量创建失败，用户可通过$input访问\n" +
                "            }\n" +
                "        }\n" +
                "    }\n";
    }

    private String generateVariableValidation() {
        // Used only when no type information exists. Strings starting with '{' or '[' are parsed
        // as JSON, 'true' and 'false' become booleans, and numeric strings become numbers. For
        // example '42' gives 42, while 'abc' and a malformed '{x' stay as strings.
        return "// 参数处理函数\n" +
                "function processParamValue(paramValue) {\n" +
                "    if (paramValue == null || paramValue == undefined) {\n" +
                "        return paramValue;\n" +
                "    }\n" +
                "    if (typeof paramValue == 'string') {\n" +
                "        // JSON对象/数组解析\n" +
                "        if (paramValue.startsWith('{') || paramValue.startsWith('[')) {\n" +
                "            try {\n" +
                "                return JSON.parse(paramValue);\n" +
                "            } catch (e) {\n" +
                "                return paramValue;\n" +
                "            }\n" +
                "        }\n" +
                "        // 布尔值转换\n" +
                "        if (paramValue == 'true' || paramValue == 'false') {\n" +
                "            return paramValue == 'true';\n" +
                "        }\n" +
                "        // 数字转换\n" +
                "        if (!isNaN(paramValue) && paramValue !== '') {\n" +
                "            var numValue = parseFloat(paramValue);\n" +
                "            return !isNaN(numValue) ? numValue : paramValue;\n" +
                "        }\n" +
                "    }\n" +
                "    return paramValue;\n" +
                "}\n\n" +
                "// 变量名有效性检查\n" +
                "function isValidVariableName(name) {\n" +
                "    var validNamePattern = /^[a-zA-Z_$][a-zA-Z0-9_$]*$/;\n" +
                "    if (!validNamePattern.test(name)) return false;\n" +
                "    \n" +
                "    var reservedWords = " + generateReservedWordsArray() + ";\n" +
                "    return reservedWords.indexOf(name) == -1;\n" +
                "}\n\n";
    }

    /**
     * 生成JavaScript保留字数组
     */
    private String generateReservedWordsArray() {
        // Produces a JavaScript array literal such as ['break', 'case', …]. The entries contain no
        // quotes, so they are embedded without escaping.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < RESERVED_WORDS.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append("'").append(RESERVED_WORDS.get(i)).append("'");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 生成输入重定义
     */
    private String generateInputRedefinition() {
        // After this line, $input refers to the converted values, so the user code sees the same
        // converted data through $input and through the bare variable names.
        return "// 重新定义$input为处理后的参数\n" +
                "$input = $processedInput;\n";
    }

    /**
     * 生成执行包装代码
     */
    private String generateExecutionWrapper(String userCode) {
        // 用户代码后换行，避免末尾的行注释吞掉闭合的"})();"
        return "// == 执行用户代码 ==\n" +
                "(function() {\n" +
                generatorEvalVar() +
                userCode + "\n" +
                "})();";
    }

    /**
     * 检查花括号是否平衡
     */
    private boolean isBalancedBraces(String code) {
        // Counts every brace character, including braces inside strings and comments. The count
        // dropping below zero means a '}' came before its '{', so '}{' fails at its first
        // character even though the totals match.
        int count = 0;
        for (char c : code.toCharArray()) {
            if (c == '{') count++;
            else if (c == '}') count--;
            if (count < 0) return false;
        }
        return count == 0;
    }

    private boolean isBalancedParentheses(String code) {
        // Uses the same counting rule as isBalancedBraces, applied to '(' and ')'.
        int count = 0;
        for (char c : code.toCharArray()) {
            if (c == '(') count++;
            else if (c == ')') count--;
            if (count < 0) return false;
        }
        return count == 0;
    }

    /**
     * Exposes the offset from the most recent generateScript call on this instance. It is 0 before
     * the first call.
     */
    public int getUserCodeStartLine() {
        return userCodeStartLine;
    }
}
