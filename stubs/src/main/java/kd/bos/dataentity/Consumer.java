// Stand-in for the host platform interface kd.bos.dataentity.Consumer.
package kd.bos.dataentity;

/**
 * An action on a value.
 */
@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
