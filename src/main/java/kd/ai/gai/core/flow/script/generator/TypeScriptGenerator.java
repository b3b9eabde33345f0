/*
 * TypeScript generator that supplies a starter template and checks code for emptiness but rejects
 * generation, execution and every input parameter map. Callers can therefore show the template and
 * validate text, while any attempt to build or run a script throws UnsupportedOperationException.
 */
package kd.ai.gai.core.flow.script.generator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.script.IScriptGenerator;
import kd.ai.gai.core.flow.script.ScriptLanguage;

/**
 * TypeScript 脚本生成器（待完整实现）
 */
public class TypeScriptGenerator implements IScriptGenerator {

    @Override
    public ScriptLanguage getSupportedLanguage() {
        return ScriptLanguage.TYPESCRIPT;
    }

    @Override
    public String generateScript(CodeAction action, String userCode) {
        throw new UnsupportedOperationException("TypeScript isn't support");
    }

    @Override
    public Object executeScript(String script, Map<String, Object> globalVariables) throws Exception {
        throw new UnsupportedOperationException("TypeScript isn't support");
    }

    @Override
    public String getDefaultTemplate() {
        // The template is returned as plain text and is never parsed or checked here. It reads its
        // input from a variable named $input and ends with a top-level return of the result.
        // Changing it only changes what callers receive as the starting code.
        return "// TypeScript脚本模板（待实现）\n" +
               "// 通过输入参数访问数据，支持类型安全\n" +
               "// 使用return语句返回结果\n\n" +
               "interface InputParams {\n" +
               "    [key: string]: any;\n" +
               "}\n\n" +
               "function processData(input: InputParams): string {\n" +
               "    // 您的TypeScript代码\n" +
               "    const result: string = 'Hello World';\n" +
               "    return result;\n" +
               "}\n\n" +
               "// 主执行逻辑\n" +
               "const result = processData($input);\n" +
               "return result;";
    }

    @Override
    public List<ParamDefinition> getDefaultOutputParams() {
        return Collections.emptyList();
    }

    @Override
    public String validateSyntax(String userCode) {
        // 检查代码是否为空
        if (userCode == null || userCode.trim().isEmpty()) {
            // Only empty or whitespace-only code is caught; null means the code passed.
            return "TypeScript code is empty";
        }
    
        return null;
    }

    @Override
    public String validateInputParams(Map<String, Object> params) {
        // Always returns this message, so validation fails for any map, even an empty or null one.
        return "TypeScript isn't support";
    }

    @Override
    public String formatException(Exception exception) {
        // Adds a fixed prefix to the exception message without its type or stack trace.
        return "TypeScript exec error: " + exception.getMessage();
    }
}
