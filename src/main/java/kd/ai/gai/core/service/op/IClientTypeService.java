/*
 * Maps the slide environment of a request to a client type; create returns this module's
 * ClientTypeServiceImpl.
 */
package kd.ai.gai.core.service.op;

import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.op.ClientTypeEnum;

/**
 * 请求来源环境与终端类型的对应。
 */
public interface IClientTypeService {

    /**
     * The client type service of this module.
     */
    static IClientTypeService create() {
        return new ClientTypeServiceImpl();
    }

    ClientTypeEnum slideEnv2ClientType(SLIDEENV slideEnv);
}
