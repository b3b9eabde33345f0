/*
 * Maps a script language to a newly created generator on every call, with no caching. A language
 * without a generator case throws instead of falling back to another generator.
 */
package kd.ai.gai.core.flow.script;

import kd.ai.gai.core.flow.script.generator.JavaScriptGenerator;
import kd.ai.gai.core.flow.script.generator.PlatformScriptGenerator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 编码生成器工厂类
 * 根据指定的脚本语言创建对应的生成器实例
 */
public class ScriptGeneratorFactory {

    private static final Log log = LogFactory.getLog(ScriptGeneratorFactory.class);

    /**
     * 根据脚本语言创建对应的编码生成器
     * @param language 脚本语言枚举值
     * @return 对应的编码生成器实例
     * @throws RuntimeException 如果不支持指定的脚本语言
     */
    public static IScriptGenerator getGenerator(ScriptLanguage language) {

        // A null language throws NullPointerException here, because a Java switch on an enum
        // dereferences its value.
        switch (language) {
            /** 当前平台脚本 **/
            case PLATFORM_SCRIPT:
                return new PlatformScriptGenerator();

                /** JavaScript引擎 **/
            case JAVASCRIPT:
                return new JavaScriptGenerator();

            default:
                // PYTHON and TYPESCRIPT reach this branch: a warning is logged and a
                // RuntimeException is thrown.
                log.warn("不支持的脚本语言: " + language.getDisplayName() + "，使用默认的集成云脚本生成器");
                throw new RuntimeException("can't create generator");
        }
    }

    /**
     * 根据语言代码创建对应的编码生成器
     * @param languageCode 脚本语言代码
     * @return 对应的编码生成器实例
     * @throws RuntimeException 如果不支持指定的脚本语言
     */
    public static IScriptGenerator getGenerator(String languageCode) {
        // fromCode turns null, blank and unrecognized codes into PLATFORM_SCRIPT, so only the
        // codes 'python' and 'typescript' make this overload throw.
        ScriptLanguage language = ScriptLanguage.fromCode(languageCode);
        return getGenerator(language);
    }

    /**
     * 私有构造函数，防止实例化
     */
    private ScriptGeneratorFactory() {
        throw new UnsupportedOperationException(ResManager.loadKDString("工厂类不应被实例化",
                                                                        "ScriptGeneratorFactory_0", "ai-gai-core", new Object[0]));
    }
}
