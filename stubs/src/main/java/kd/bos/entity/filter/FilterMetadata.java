// Stand-in for the host platform class kd.bos.entity.filter.FilterMetadata: the known compare types.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public final class FilterMetadata {
    private static final FilterMetadata INSTANCE = new FilterMetadata();

    private FilterMetadata() {
    }

    public static FilterMetadata get() {
        return INSTANCE;
    }

    /** The compare type with this id, named by its symbol; null when the id is unknown. */
    public CompareType getCompareTypeByCompareTypeId(String compareTypeId) {
        CompareTypeEnum type = CompareTypeEnum.fromId(compareTypeId);
        return type == null ? null : new CompareType(type.getId(), new LocaleString(type.getSymbol()));
    }
}
