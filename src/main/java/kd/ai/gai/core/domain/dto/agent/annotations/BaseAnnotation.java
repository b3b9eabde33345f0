/*
 * Abstract root shared by every annotation type, holding only the tag name. Subclasses add their
 * own fields and become Serializable through this class.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import java.io.Serializable;

/**
 * 消息内容中的标注（如 [gaifile]、[gaiurl] 等标签）解析出的结构化信息；gaitag 为标签名。
 */
public abstract class BaseAnnotation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until a setter runs; nothing here checks that it matches the subclass it sits on.
     */
    private String gaitag;

    public String getGaitag() {
        return gaitag;
    }

    public void setGaitag(String gaitag) {
        this.gaitag = gaitag;
    }
}
