/*
 * Turns a Rhino script exception into a localized message, choosing the treatment by the line the
 * error was raised on. Positive lines before userCodeStartLine count as engine-side code. Those
 * failures are logged in full and reported only as a generic category plus an optional keyword
 * hint. Any other failure keeps the engine's own message and gets a line number relative to the
 * user code. Every displayed text comes from ResManager under a key in the ai-gai-core project,
 * and some keys are reused, so each key must keep the same default text everywhere it appears.
 */
package kd.ai.gai.core.flow.script;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;

/**
 * Rhino脚本异常处理器
 * 根据异常行号判断是内部错误还是用户代码错误，并提供相应的处理方式
 */
public class RhinoExceptionHandler {

    private static final Log log = LogFactory.getLog(RhinoExceptionHandler.class);

    /**
     * This is the 1-based line of the evaluated script where user code begins, and it is fixed for
     * each handler instance. Lines at or after it are reported relative to it.
     */
    private final int userCodeStartLine;

    /**
     * 构造函数
     * @param userCodeStartLine 用户代码起始行号
     */
    public RhinoExceptionHandler(int userCodeStartLine) {
        this.userCodeStartLine = userCodeStartLine;
    }

    /**
     * 处理Rhino异常
     * @param exception Rhino异常对象
     * @return 处理后的错误信息字符串
     */
    public String handleException(RhinoException exception) {
        // 判断是否为内部错误
        boolean isInternalError = isInternalError(exception);

        if (isInternalError) {
            // 内部错误处理
            logInternalError(exception);
            // The failure is logged before the message is built, so the log holds the full detail
            // even though the returned text hides the raw engine message.
            return buildInternalErrorMessage(exception);
        } else {
            // 用户代码错误处理
            return buildUserErrorMessage(exception);
        }
    }

    /**
     * 判断是否为内部错误
     * 规则：如果异常发生在用户代码起始行之前，则认为是内部错误
     *
     * @param exception Rhino异常对象
     * @return true if 内部错误，false if 用户代码错误
     */
    private boolean isInternalError(RhinoException exception) {
        int originalLine = exception.lineNumber();
        return originalLine > 0 && originalLine < userCodeStartLine;
    }

    /**
     * 记录内部错误到日志系统
     *
     * @param exception Rhino异常对象
     */
    private void logInternalError(RhinoException exception) {
        // Logs the exception type, message, line and column, and passes the exception itself as
        // the extra last argument.
        log.error("JavaScript引擎内部错误: 异常类型={}, 错误信息={}, 行号={}, 列号={}",
                exception.getClass().getSimpleName(),
                exception.getMessage(),
                exception.lineNumber(),
                exception.columnNumber(),
                exception);
    }

    /**
     * 构建内部错误的用户友好消息
     *
     * @param exception Rhino异常对象
     * @return 用户友好的错误信息
     */
    private String buildInternalErrorMessage(RhinoException exception) {
        StringBuilder errorMessage = new StringBuilder();

        // 根据异常类型提供特定的错误描述
        String exceptionType = getExceptionTypeName(exception);
        errorMessage.append("[").append(exceptionType).append("] ");

        // Exactly one category sentence is appended. Any RhinoException subtype other than the
        // three listed gets the sentence asking to contact support.
        if (exception instanceof EcmaError) {
            errorMessage.append(ResManager.loadKDString("脚本引擎内部错误，请检查代码语法",
                                                        "RhinoExceptionHandler_0", "ai-gai-core", new Object[0]));
        } else if (exception instanceof EvaluatorException) {
            errorMessage.append(ResManager.loadKDString("脚本解析错误，请检查代码格式",
                                                        "RhinoExceptionHandler_1", "ai-gai-core", new Object[0]));
        } else if (exception instanceof JavaScriptException) {
            errorMessage.append(ResManager.loadKDString("脚本运行时错误，请检查代码逻辑",
                                                        "RhinoExceptionHandler_2", "ai-gai-core", new Object[0]));
        } else {
            errorMessage.append(ResManager.loadKDString("脚本执行异常，请联系技术支持",
                                                        "RhinoExceptionHandler_3", "ai-gai-core", new Object[0]));
        }

        // 添加基本的错误信息（但避免暴露过多内部细节）
        String originalMessage = exception.getMessage();
        // The raw engine message is not shown on this path. It is only scanned for keywords, and a
        // hint line is added only when extractUserFriendlyMessage finds a match.
        if (originalMessage != null && !originalMessage.isEmpty()) {
            String userFriendlyMessage = extractUserFriendlyMessage(originalMessage);
            if (userFriendlyMessage != null) {
                errorMessage.append(ResManager.loadKDString("\n提示: ",
                                                            "RhinoExceptionHandler_4", "ai-gai-core", new Object[0]))
                            .append(userFriendlyMessage);
            }
        }

        return errorMessage.toString();
    }

    /**
     * 从原始错误信息中提取用户友好的错误描述
     *
     * @param originalMessage 原始错误信息
     * @return 用户友好的错误描述，如果无法提取则返回null
     */
    private String extractUserFriendlyMessage(String originalMessage) {
        // 常见错误模式的识别和转换
        if (originalMessage.contains("missing") || originalMessage.contains(ResManager.loadKDString("缺少",
                                                                                                    "RhinoExceptionHandler_5", "ai-gai-core", new Object[0]))) {
            // The checks run in order and the first match wins, so a message containing both
            // 'missing' and 'syntax' gets the missing-symbol hint. Each check compares against a
            // literal English word and against a localized resource text. Matching is
            // case-sensitive, so 'Syntax' alone does not match.
            return ResManager.loadKDString("代码中可能缺少必要的符号或关键字",
                                           "RhinoExceptionHandler_6", "ai-gai-core", new Object[0]);
        } else if (originalMessage.contains("undefined") || originalMessage.contains(ResManager.loadKDString("未定义",
                                                                                                             "RhinoExceptionHandler_7", "ai-gai-core", new Object[0]))) {
            return ResManager.loadKDString("使用了未定义的变量或函数",
                                           "RhinoExceptionHandler_8", "ai-gai-core", new Object[0]);
        } else if (originalMessage.contains("syntax") || originalMessage.contains(ResManager.loadKDString("语法",
                                                                                                          "RhinoExceptionHandler_9", "ai-gai-core", new Object[0]))) {
            return ResManager.loadKDString("代码语法不正确",
                                           "RhinoExceptionHandler_10", "ai-gai-core", new Object[0]);
        }

        // 对于开发者但不建议直接展示的信息，不进行提取
        return null;
    }

    /**
     * 构建用户代码错误消息
     *
     * @param exception Rhino异常对象
     * @return 用户可理解的错误消息
     */
    private String buildUserErrorMessage(RhinoException exception) {
        StringBuilder errorMessage = new StringBuilder();

        // 获取异常类型名称
        String exceptionType = getExceptionTypeName(exception);
        errorMessage.append("[").append(exceptionType).append("] ");

        // 获取原始错误信息
        String message = exception.getMessage();
        if (message != null && !message.isEmpty()) {
            // 去除消息中附带的脚本名称及位置信息
            String scriptNumberMessage = "(" + exception.sourceName() + "#";
            if (message.contains(scriptNumberMessage)) {
                message = message.substring(0, message.indexOf(scriptNumberMessage));
            }
            errorMessage.append(message);
        } else {
            // When the engine gives no message, a generic fallback text is placed after the type
            // label.
            errorMessage.append(ResManager.loadKDString("脚本执行错误",
                                                        "RhinoExceptionHandler_11", "ai-gai-core", new Object[0]));
        }

        // 添加位置信息（转换为用户代码的相对行号）
        int originalLine = exception.lineNumber();
        // On this path the line is either unknown (zero or below, so no position is appended) or
        // at least userCodeStartLine, because smaller positive lines were routed to the internal
        // branch.
        if (originalLine > 0) {
            int adjustedLine = adjustLineNumber(originalLine);
            int column = exception.columnNumber();

            // The column is shown only when Rhino reports a positive value. Otherwise only the
            // line is given, under a different resource key.
            if (column > 0) {
                errorMessage.append(ResManager.loadKDString("\n位置: 第%1$s行，第%2$s列",
                                                            "RhinoExceptionHandler_12", "ai-gai-core", new Object[]{adjustedLine, column}));
            } else {
                errorMessage.append(ResManager.loadKDString("\n位置: 第%1$s行",
                                                            "RhinoExceptionHandler_14", "ai-gai-core", new Object[]{adjustedLine}));
            }
        }

        // 添加特定异常类型的额外信息
        appendSpecificExceptionInfo(exception, errorMessage);

        return errorMessage.toString();
    }

    /**
     * 获取异常类型名称（中文友好）
     * @param exception Rhino异常对象
     * @return 异常类型名称
     */
    private String getExceptionTypeName(RhinoException exception) {
        if (exception instanceof EcmaError) {
            EcmaError ecmaError = (EcmaError) exception;
            String errorName = ecmaError.getName();
            // EcmaError carries the JavaScript error name, such as TypeError, and that name is
            // mapped to a localized label.
            return translateEcmaErrorName(errorName);
        } else if (exception instanceof EvaluatorException) {
            // Uses the same key and text as the SyntaxError case, so parser errors and ECMAScript
            // SyntaxError share one label.
            return ResManager.loadKDString("语法错误",
                                           "RhinoExceptionHandler_16", "ai-gai-core", new Object[0]);
        } else if (exception instanceof JavaScriptException) {
            return ResManager.loadKDString("运行时异常",
                                           "RhinoExceptionHandler_17", "ai-gai-core", new Object[0]);
        } else {
            return ResManager.loadKDString("脚本错误",
                                           "RhinoExceptionHandler_18", "ai-gai-core", new Object[0]);
        }
    }

    /**
     * 翻译EcmaError的错误名称为中文
     *
     * @param errorName 英文错误名称
     * @return 中文错误名称
     */
    private String translateEcmaErrorName(String errorName) {
        if (errorName == null) {
            // Uses the same generic label and key as unknown exception types in
            // getExceptionTypeName.
            return ResManager.loadKDString("脚本错误",
                                           "RhinoExceptionHandler_18", "ai-gai-core", new Object[0]);
        }

        switch (errorName) {
            case "SyntaxError":
                return ResManager.loadKDString("语法错误",
                                               "RhinoExceptionHandler_16", "ai-gai-core", new Object[0]);
            case "TypeError":
                return ResManager.loadKDString("类型错误",
                                               "RhinoExceptionHandler_19", "ai-gai-core", new Object[0]);
            case "ReferenceError":
                return ResManager.loadKDString("引用错误",
                                               "RhinoExceptionHandler_20", "ai-gai-core", new Object[0]);
            case "RangeError":
                return ResManager.loadKDString("范围错误",
                                               "RhinoExceptionHandler_21", "ai-gai-core", new Object[0]);
            case "EvalError":
                return ResManager.loadKDString("求值错误",
                                               "RhinoExceptionHandler_22", "ai-gai-core", new Object[0]);
            case "URIError":
                return ResManager.loadKDString("URI错误",
                                               "RhinoExceptionHandler_23", "ai-gai-core", new Object[0]);
            default:
                // Names outside the six listed, such as a custom error name, are returned
                // untranslated.
                return errorName;
        }
    }

    /**
     * 调整行号，将原始行号转换为用户代码的相对行号
     *
     * @param originalLine 原始行号
     * @return 调整后的用户代码行号
     */
    private int adjustLineNumber(int originalLine) {
        if (originalLine >= userCodeStartLine) {
            return originalLine - userCodeStartLine + 1;
        }
        return originalLine;
    }

    /**
     * 添加特定异常类型的额外信息
     * @param exception Rhino异常对象
     * @param errorMessage 错误消息构建器
     */
    private void appendSpecificExceptionInfo(RhinoException exception, StringBuilder errorMessage) {
        if (exception instanceof JavaScriptException) {
            JavaScriptException jsException = (JavaScriptException) exception;
            // getValue is the value the script threw, such as the string or object given to a
            // throw statement, and it is appended in its string form.
            Object value = jsException.getValue();
            if (value != null) {
                errorMessage.append(ResManager.loadKDString("\n异常值: ",
                                                            "RhinoExceptionHandler_24", "ai-gai-core", new Object[0])).append(value);
            }
        } else if (exception instanceof EcmaError) {
            EcmaError ecmaError = (EcmaError) exception;
            // The error object's text is appended only when the object exists and its string form
            // is non-empty.
            String errorObject = ecmaError.getErrorObject() != null ?
                    ecmaError.getErrorObject().toString() : null;
            if (errorObject != null && !errorObject.isEmpty()) {
                errorMessage.append(ResManager.loadKDString("\n详细信息: ",
                                                            "RhinoExceptionHandler_25", "ai-gai-core", new Object[0])).append(errorObject);
            }
        }
    }


}
