/*
 * Contract for shortening a typed value and adjusting its property name.
 */
package kd.ai.gai.core.flow.serialize.truncate;

public interface IJsonTruncationTool<T> {

    T truncateValue(Object o, String propertyName, T value);

    String truncateName(Object o, String propertyName, T value);
}
