// Stand-in for the host platform class kd.bos.entity.filter.CompareType: a compare type's id and
// display name.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType {
    private final String id;
    private final LocaleString name;

    public CompareType(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
