// Stand-in for the host platform interface kd.bos.dataentity.metadata.ICollectionProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A property holding a collection of entities (entry rows, multi base data links).
 */
public interface ICollectionProperty extends IDataEntityProperty {
    DynamicObjectType getItemType();
}
