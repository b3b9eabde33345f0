// Stand-in for the host platform class kd.bos.script.jsengine.KScope: the global scope of a script
// run (a Rhino top-level scope with the standard objects and importPackage).
package kd.bos.script.jsengine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;

public class KScope extends ImporterTopLevel {
    private static final long serialVersionUID = 1L;

    public KScope(Context cx) {
        super(cx);
    }
}
