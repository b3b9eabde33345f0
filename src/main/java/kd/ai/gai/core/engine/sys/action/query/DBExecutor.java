/*
 * A query action that accepts any action name and arguments and always returns an immutable empty
 * map.
 */
package kd.ai.gai.core.engine.sys.action.query;

import java.util.Collections;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;

public class DBExecutor implements IGPTAction {
    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> map) {
        return Collections.emptyMap();
    }
}
