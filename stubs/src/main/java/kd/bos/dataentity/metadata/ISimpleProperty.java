// Stand-in for the host platform interface kd.bos.dataentity.metadata.ISimpleProperty.
package kd.bos.dataentity.metadata;

/**
 * A property holding a plain value.
 */
public interface ISimpleProperty extends IDataEntityProperty {
    /** Puts the property's default value back on the given data entity (a DynamicObject). */
    void resetValue(Object dataEntity);
}
