/*
 * Adds to DataType the type that every list item is narrowed to.
 */
package kd.ai.gai.flow.dt;

/**
 * A list type; its values are lists whose items are of the element type.
 */
public interface CollectionDataType extends DataType {

    DataType getElementType();
}
