/*
 * Maps a slide environment to the client type stored with feedback: MAIN and H5 keep their names,
 * HTTP_API becomes CUSTOM, and every other value, EMBEDDED included, falls to OTHER.
 */
package kd.ai.gai.core.service.op;

import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.op.ClientTypeEnum;

public class ClientTypeServiceImpl implements IClientTypeService {
    @Override
    public ClientTypeEnum slideEnv2ClientType(SLIDEENV slideEnv) {

        ClientTypeEnum clientTypeEnum;
        switch (slideEnv) {
            case MAIN:
                clientTypeEnum = ClientTypeEnum.MAIN;
                break;
            case H5:
                clientTypeEnum = ClientTypeEnum.H5;
                break;
            // HTTP API callers get CUSTOM, the same client type that COSMIC_APP feedback is given.
            case HTTP_API:
                clientTypeEnum = ClientTypeEnum.CUSTOM;
                break;
            default:
                clientTypeEnum = ClientTypeEnum.OTHER;
        }
        return clientTypeEnum;
    }
}
