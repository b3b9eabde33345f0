/*
 * Carries the options object nested under Config in the document request. Its single flag is
 * boxed, so leaving it null keeps the key out of the JSON instead of sending false.
 */
package kd.ai.gai.core.agent.tool.tms.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 文档解析的选项。
 */
public class ReconstructDocumentConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否返回文档中的插图（打包为 InsetImagePackage）。
     */
    @JSONField(name = "EnableInsetImage")
    private Boolean enableInsetImage;

    @JSONField(name = "EnableInsetImage")
    public Boolean getEnableInsetImage() {
        return enableInsetImage;
    }

    @JSONField(name = "EnableInsetImage")
    public void setEnableInsetImage(Boolean enableInsetImage) {
        this.enableInsetImage = enableInsetImage;
    }
}
