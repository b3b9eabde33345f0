/*
 * Describes a REST API's shape for tool calls: named input and output parameters, header
 * parameters, a body example, and whether the request body and the response are JSON arrays. The
 * collection getters replace a null field with an immutable empty collection and store it, so
 * callers can iterate without null checks. Adding to such an unset collection throws
 * UnsupportedOperationException; callers should use the setters instead.
 */
package kd.ai.gai.core.agent.tool.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RestfulAPIInfo {

    /**
     * When true, the request body is an array rather than an object.
     */
    private boolean isBodyArray;
    private Map<String, ToolAPIParam> inputs;
    private boolean isResponseArray;
    private Map<String, ToolAPIParam> outputs;

    /**
     * An untyped sample body, which may be an object, an array or null.
     */
    private Object bodyExample;
    private List<ToolAPIParam> headers;

    public List<ToolAPIParam> getHeaders() {
        if (headers == null) {
            headers = Collections.emptyList();
        }
        return headers;
    }

    public void setHeaders(List<ToolAPIParam> headers) {
        this.headers = headers;
    }

    public Object getBodyExample() {
        return bodyExample;
    }

    public void setBodyExample(Object bodyExample) {
        this.bodyExample = bodyExample;
    }

    public boolean isBodyArray() {
        return isBodyArray;
    }

    public void setBodyArray(boolean bodyArray) {
        isBodyArray = bodyArray;
    }

    public boolean isResponseArray() {
        return isResponseArray;
    }

    public void setResponseArray(boolean responseArray) {
        isResponseArray = responseArray;
    }

    public Map<String, ToolAPIParam> getInputs() {
        if (inputs == null) {
            inputs = Collections.emptyMap();
        }
        return inputs;
    }

    public void setInputs(Map<String, ToolAPIParam> inputs) {
        this.inputs = inputs;
    }

    public Map<String, ToolAPIParam> getOutputs() {
        if (outputs == null) {
            outputs = Collections.emptyMap();
        }
        return outputs;
    }

    public void setOutputs(Map<String, ToolAPIParam> outputs) {
        this.outputs = outputs;
    }
}
