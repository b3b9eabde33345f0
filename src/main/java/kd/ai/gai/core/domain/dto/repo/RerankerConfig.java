/*
 * Carries the reranker settings: a flag saying whether reranking is on, and the number of the
 * service to use. The flag is exposed through both isUsed and getUsed, which return the same
 * field.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * 重排模型配置：是否启用重排及所用的重排服务编码。
 */
public class RerankerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so a config built empty leaves reranking off whatever serviceNumber
     * holds.
     */
    private boolean used;
    private String serviceNumber;

    public RerankerConfig() {
    }

    public RerankerConfig(boolean used, String serviceNumber) {
        this.used = used;
        this.serviceNumber = serviceNumber;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    /**
     * Same as isUsed; callers read the flag under this name.
     */
    public boolean getUsed() {
        return used;
    }
}
