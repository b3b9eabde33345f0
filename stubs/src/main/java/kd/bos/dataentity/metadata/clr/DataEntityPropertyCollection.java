// Stand-in for the host platform class kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The properties of a type, in declaration order, looked up by name.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** The collection properties (entries, multi base data); includeLocale is accepted for the host's form. */
    public List<ICollectionProperty> getCollectionProperties(boolean includeLocale) {
        List<ICollectionProperty> out = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty) {
                out.add((ICollectionProperty) p);
            }
        }
        return out;
    }
}
