// Stand-in for the host platform interface kd.bos.script.ScriptContext: the context a script runs
// in: named values and the script objects (ScriptWrapper classes) it may use.
package kd.bos.script;

public interface ScriptContext {
    /** Makes the value a global of the script under this name. */
    void set(String name, Object value);

    Object get(String name);

    /** Makes the @KSObject class with this name available to the script under its declared name. */
    void require(String className);
}
