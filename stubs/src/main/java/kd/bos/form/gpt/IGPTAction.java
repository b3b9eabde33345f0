// Stand-in for the host platform's IGPTAction: the interface the host calls an action class by.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
