package kd.ai.gai.core.flow.script;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 编码生成器接口
 * 定义不同脚本语言代码生成的标准行为
 */
public interface IScriptGenerator {

    /**
     * Interface fields are implicitly public static final, so this single logger is shared by
     * every implementation that uses the name log.
     */
    Log log = LogFactory.getLog(IScriptGenerator.class);

    /**
     * 获取支持的脚本语言
     * @return 支持的脚本语言枚举值
     */
    ScriptLanguage getSupportedLanguage();

    /**
     * 生成可执行的编码字符串
     * @param codeAction 编码动作定义
     * @param codeTemplate 编码模板（可选）
     * @return 生成的编码字符串
     */
    String generateScript(CodeAction codeAction, String codeTemplate);


    /**
     * 执行编码并返回结果
     * @param script 执行的脚本
     * @param inputParams 输入参数
     * @return 执行结果对象
     * @throws Exception 编码执行异常
     */
    Object executeScript(String script, Map<String, Object> inputParams) throws Exception;

    /**
     * 获取默认的编码模版（可用于生成新的Action）
     * @return 默认编码字符串
     */
    String getDefaultTemplate();

    /**
     * 获取默认的输出参数
     * @return 默认输出参数
     */
    List<ParamDefinition> getDefaultOutputParams();


    /**
     * 验证编码语法是否正确
     * @param script 待验证的编码字符串
     * @return 语法正确返回null，否则返回错误信息
     */
    String validateSyntax(String script);

    /**
     * 验证输入参数是否正确
     * @param params 输入参数
     * @return 参数正确返回null，否则返回错误信息
     */
    String validateInputParams(Map<String, Object> params);

    /**
     * 格式化异常信息（供外部异常处理使用）
     * @param exception 异常对象
     * @return 格式化后的异常信息
     */
    String formatException(Exception exception);

    /**
     * 执行结果javascript原始值转json
     * @param result 执行结果
     * @return String Json 字符串形式
     */
    default String convertScriptResultToJson(Object result) {
        // By default conversion goes to StrUtils.getEvalResult. An implementation can override
        // this when results must be serialized through its own engine.
        return StrUtils.getEvalResult(result);
    }
}
