/*
 * Lists the script languages the flow script feature knows, each with a lookup code, display name,
 * file extension, implemented flag and standard language id. JAVASCRIPT and PLATFORM_SCRIPT share
 * the same extension and standard id, so only the code tells them apart. fromCode resolves a code
 * to a constant and falls back to PLATFORM_SCRIPT for anything it cannot match.
 */
package kd.ai.gai.core.flow.script;

import java.util.Arrays;

/**
 * 支持的脚本语言枚举
 * 定义系统支持的各种脚本语言类型
 */
@SuppressWarnings("AlibabaEnumConstantsMustHaveComment")
public enum ScriptLanguage {

    /**
     * JavaScript引擎实现
     */
    JAVASCRIPT("javascript", "JavaScript", "js", true, "javascript"),

    /**
     * python（规划中的）
     */
    PYTHON("python", "Python", "py", false, "python"),

    /**
     * TypeScript（规划中的）
     */
    TYPESCRIPT("typescript", "TypeScript", "ts", false, "typescript"),

    /**
     * 当前平台脚本语言，标准语言标识仍是 javascript
     */
    PLATFORM_SCRIPT("platformscript", "IScript", "js", true, "javascript");


    /** 脚本语言标识符 */
    private final String code;

    /** 脚本语言显示名称 */
    private final String displayName;

    /** 文件扩展名 */
    private final String fileExtension;

    /** 是否已实现 */
    private final boolean implemented;

    /** 标准语言标识**/
    private final String language;

    ScriptLanguage(String code, String displayName, String fileExtension, boolean implemented, String language) {
        this.code = code;
        this.displayName = displayName;
        this.fileExtension = fileExtension;
        this.implemented = implemented;
        this.language = language;
    }

    /**
     * 获取脚本语言标识符
     */
    public String getCode() {
        return code;
    }

    /**
     * 获取脚本语言显示名称
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 获取文件扩展名
     */
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * 是否已实现
     */
    public boolean isImplemented() {
        return implemented;
    }

    /**
     * 获取标准语言标识
     **/
    public String getLanguage() {
        return language;
    }

    /**
     * 根据语言代码获取对应的枚举值
     * @param code 语言代码
     * @return 对应的枚举值，如果找不到返回默认的当前脚本语言
     */
    public static ScriptLanguage fromCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return PLATFORM_SCRIPT;
        }

        for (ScriptLanguage language : values()) {
            // Matching is exact and case-sensitive on the untrimmed input, so 'JavaScript' or '
            // javascript' fall through to PLATFORM_SCRIPT. Only the blank check trims.
            if (language.code.equals(code)) {
                return language;
            }
        }

        // An unknown code never causes an error; it quietly selects the platform script.
        return PLATFORM_SCRIPT;
    }

    /**
     * 获取所有已实现的语言
     * @return 已实现的语言数组
     */
    public static ScriptLanguage[] getImplementedLanguages() {
        // Returns a new array on each call, in declaration order: with the current flags that is
        // JAVASCRIPT, then PLATFORM_SCRIPT.
        return Arrays.stream(values())
                     .filter(ScriptLanguage::isImplemented)
                     .toArray(ScriptLanguage[]::new);
    }

}
