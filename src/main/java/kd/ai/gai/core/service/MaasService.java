/*
 * Fetches the current RequestContext and returns null whatever session id or parameters are
 * passed.
 */
package kd.ai.gai.core.service;

import java.util.Map;

import kd.bos.context.RequestContext;

public class MaasService {

    public static String startMaaSRequest(String chatSessionId, Map<String, String> paramMap) {
        RequestContext requestContext = RequestContext.get();
        return null;
    }



}
