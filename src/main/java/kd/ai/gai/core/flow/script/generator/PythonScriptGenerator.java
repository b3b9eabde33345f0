/*
 * Script generator for Python that only checks that code is non-empty and formats errors.
 * Generating or running a script throws, and input parameters are always rejected with a fixed
 * message, so no Python code reaches execution.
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
 * Python  脚本生成器
 */
public class PythonScriptGenerator implements IScriptGenerator {

    @Override
    public ScriptLanguage getSupportedLanguage() {
        return ScriptLanguage.PYTHON;
    }

    @Override
    public String generateScript(CodeAction action, String userCode) {
        // Throws for every action and code, so callers must not rely on this generator to produce
        // a script.
        throw new UnsupportedOperationException("Python isn't support");
    }

    @Override
    public Object executeScript(String script, Map<String, Object> globalVariables) throws Exception {
        throw new UnsupportedOperationException("Python isn't support");
    }

    @Override
    public String getDefaultTemplate() {
        return null;
    }

    @Override
    public List<ParamDefinition> getDefaultOutputParams() {
        return Collections.emptyList();
    }

    @Override
    public String validateSyntax(String userCode) {
        // 检查代码是否为空
        if (userCode == null || userCode.trim().isEmpty()) {
            // Empty or whitespace-only code is the only case reported, and any other text passes
            // with null, which means no error.
            return "Python code is empty";
        }
    
        return null;
    }

    @Override
    public String validateInputParams(Map<String, Object> params) {
        // A non-null result signals a failure, so every parameter map fails validation here,
        // including an empty one.
        return "Python isn't support";
    }

    @Override
    public String formatException(Exception exception) {
        // The message is appended as is; a null message yields the text "null" after the prefix.
        return "Python exec error: " + exception.getMessage();
    }
}
