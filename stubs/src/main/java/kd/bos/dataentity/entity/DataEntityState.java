// Stand-in for the host platform class kd.bos.dataentity.entity.DataEntityState.
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the store knows of a DynamicObject: whether it was read from (or saved to) the store,
 * and which properties were changed since (the dirty ones, written on the next save).
 */
public class DataEntityState {
    private final DynamicObject owner;
    private final Set<String> dirty = new LinkedHashSet<>();
    private boolean fromDatabase;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** true marks every property changed; false clears the marks. */
    public void setDirty(boolean value) {
        dirty.clear();
        if (value) {
            owner.getDataEntityType().getProperties().forEach(p -> dirty.add(p.getName()));
        }
    }

    public boolean isDirty() {
        return !dirty.isEmpty();
    }

    /** The names of the properties changed since the last read or save. */
    public Set<String> getDirtyProperties() {
        return dirty;
    }
}
