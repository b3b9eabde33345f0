// Stand-in for the host platform interface kd.bos.script.ScriptWrapper: a script object (annotated
// @KSObject) that wraps a Java object.
package kd.bos.script;

public interface ScriptWrapper<T> {
    T unwrap();
}
