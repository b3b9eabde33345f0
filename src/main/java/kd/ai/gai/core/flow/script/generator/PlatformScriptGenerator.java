/*
 * Runs platform scripts with no generated wrapper: generateScript returns the user code unchanged,
 * and executeScript compiles it with GaiScript and evaluates it against the same context map.
 * Validation only rejects blank code and accepts any parameter name. The default output is a
 * single private string named output.
 */
package kd.ai.gai.core.flow.script.generator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.script.GaiScript;
import kd.ai.gai.core.flow.script.IScriptGenerator;
import kd.ai.gai.core.flow.script.ScriptLanguage;
import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.Util;
import kd.bos.dataentity.resource.ResManager;

/**
 * 平台脚本代码生成器实现
 *
 */
public class PlatformScriptGenerator implements IScriptGenerator {

    @Override
    public ScriptLanguage getSupportedLanguage() {
        return ScriptLanguage.PLATFORM_SCRIPT;
    }

    @Override
    public String generateScript(CodeAction action, String userCode) {
        // 平台脚本不需要额外的代码模板，直接返回用户代码
        return userCode;
    }

    @Override
    public Object executeScript(String script, Map<String, Object> context) throws Exception {
        // The context map is passed both to compile and to eval, so the same variables are
        // available at both steps.
        Script compiledScript = GaiScript.compile(script, context);
        return compiledScript.eval(context);
    }

    @Override
    public String getDefaultTemplate() {
        String template = "//通过$input.输入变量名/$input['输入变量名']格式引用输入参数，如:$input.param/$input['param']\n" +
                "//通过return语法返回字符串或JSONObject，如:return \"Hello World\" 或 return {\"output\":\"Hello World\"}\n" +
                "return \"Hello World\";";
        
        return template;
    }

    @Override
    public List<ParamDefinition> getDefaultOutputParams() {
        // The single default output matches the template's plain return of a string.
        BasicParamDefinition outputParamDefinition = ParamDefinitionBuilder.string("output")
            .asOutput()
            .makePrivate()
            .description(ResManager.loadKDString("代码输出结果", "PlatformScriptGenerator_0", "ai-gai-core", new Object[0]))
            .build();
        return Collections.singletonList(outputParamDefinition);
    }

    @Override
    public String validateSyntax(String userCode) {
        // 平台脚本的语法验证比较简单，主要检查是否为空
        if (userCode == null || userCode.trim().isEmpty()) {
            return ResManager.loadKDString("代码不能为空", "PlatformScriptGenerator_1", "ai-gai-core", new Object[0])+"";
        }

        return null;
    }

    /**
     * Every input map, including null or empty, is accepted because this method returns null
     * without checking anything.
     */
    @Override
    public String validateInputParams(Map<String, Object> inputParams) {
        // 平台脚本不需要特殊的参数名验证，允许任何参数名
        return null;
    }

    @Override
    public String formatException(Exception exception) {
        // Error text comes entirely from Util, with no line mapping, because generateScript adds
        // no prefix that would shift line numbers.
        return Util.formatException(exception);
    }
}
