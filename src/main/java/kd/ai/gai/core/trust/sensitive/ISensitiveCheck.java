package kd.ai.gai.core.trust.sensitive;

import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 敏感内容检测。本地词库检测无需配置；第三方检测用服务配置记录初始化后再检测。
 */
public interface ISensitiveCheck {

    /**
     * Takes the service record (address, credentials) the check calls.
     */
    void initServerConfig(DynamicObject serviceConfig);

    /**
     * A result whose error code is set when the text must be blocked; the error message is the
     * answer shown to the user.
     */
    TrustLayerResult textCheck(String text);
}
