package kd.ai.gai.core.flow.vision;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Turns the answer of the vision service for one template type into the recognised key-value
 * pairs (template field key to value; a table field holds a list of row maps).
 */
public interface TransformService {

    /**
     * @param ocrJson        the service answer as text
     * @param bizConfig      the relation's config for this template (see AbstractTransformService),
     *                       or null
     * @param templateNumber the number of the template or extraction plan
     * @throws kd.bos.exception.KDBizException when the answer reports a failure
     */
    Map<String, Object> transform(String ocrJson, JSONObject bizConfig, String templateNumber);
}
