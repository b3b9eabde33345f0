/*
 * Ignores its action name and input map and always answers with an immutable empty map, so callers
 * get no results back from it.
 */
package kd.ai.gai.core.engine.sys.action.query;

import java.util.Collections;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MultiOQLExecutor implements IGPTAction  {
    private static final Log log = LogFactory.getLog(MultiOQLExecutor.class);

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> map) {
        return Collections.emptyMap();
    }

}
