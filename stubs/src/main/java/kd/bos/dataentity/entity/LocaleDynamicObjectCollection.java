// Stand-in for the host platform class kd.bos.dataentity.entity.LocaleDynamicObjectCollection.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Rows of per-language texts. This store keeps multi-language values as OrmLocaleValue, so it
 * makes none of these; the type is here for the callers' instanceof tests.
 */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        super(itemType, parent);
    }
}
