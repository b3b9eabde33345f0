/*
 * A static-only entry point that turns code-node source into a Script through the flow script
 * library; the private constructor blocks instances.
 */
package kd.ai.gai.core.flow.script;

import java.util.Map;

import kd.ai.gai.flow.script.Script;

/**
 * Compiles platform-script code of code nodes into a flow script. The code is a function body
 * (it may return its result at top level); the context entries become globals when the script is
 * evaluated (NativeFunctions as functions, maps of them as objects, "$input" as the inputs).
 */
public class GaiScript {

    private GaiScript() {
    }

    /**
     * @param code the script source
     * @param ctx  the entries the script will be evaluated with; compiling does not read them, a
     *             script can be evaluated with other entries later
     * @throws org.mozilla.javascript.EvaluatorException on a syntax error
     */
    public static Script compile(String code, Map<String, Object> ctx) {
        // Every script is compiled under the same fixed name "code", whichever node it belongs to.
        return Script.compile(code, "code");
    }
}
