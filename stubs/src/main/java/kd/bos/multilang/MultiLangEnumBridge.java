// Stand-in for the host platform class kd.bos.multilang.MultiLangEnumBridge.
package kd.bos.multilang;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the text of an enum constant with its resource id, and loads it on demand.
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
        return ResManager.loadKDString(text, resId, project);
    }
}
