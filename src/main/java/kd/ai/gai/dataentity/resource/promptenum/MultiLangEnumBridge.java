/*
 * Keeps a default text with its resource id and project and looks up the text for the current
 * language each time loadKDString is called. Nothing is cached, so a later call after the language
 * changes gets the new text.
 */
package kd.ai.gai.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.ai.gai.dataentity.resource.ResManager;

/**
 * 枚举常量的多语言文本：保存默认文本及资源号，按需加载当前语言的文本。
 * Behaves as the host's kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final String resId;
    private final String project;

    public MultiLangEnumBridge(String text, String resId, String project) {
        this.text = text;
        this.resId = resId;
        this.project = project;
    }

    public String loadKDString() {
        // No format arguments are passed, so the text is returned without placeholders being
        // filled.
        return ResManager.loadKDString(text, resId, project);
    }
}
