// Stand-in for the host platform class kd.bos.dataentity.serialization.DynamicObjectSerializationBinder.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Tells a DcJsonSerializer the type of the entities it writes.
 */
public class DynamicObjectSerializationBinder {
    private final DynamicObjectType type;
    private boolean onlyDbProperty = true;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getType() {
        return type;
    }

    /** Accepted for the host's form: every property of this store is a stored one. */
    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }
}
