// Stand-in for kd.ai.vdb.objects.CollectionData of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows laid out by a {@link CollectionMeta}: the rows to insert, or the rows a query or search
 * returns (then the meta holds the returned columns, with the id field and, for ranked results,
 * the score field).
 */
public class CollectionData {

    private CollectionMeta meta;
    private List<Object[]> rows;

    public CollectionData(CollectionMeta meta, int capacity) {
        if (meta == null) {
            throw new IllegalArgumentException("meta is null");
        }
        this.meta = meta;
        this.rows = new ArrayList<>(Math.max(capacity, 0));
    }

    /**
     * Adds a row. Values follow the order of the meta's fields and are converted to each field's
     * type; a vector must have the field's dimension.
     */
    public void append(Object... values) {
        List<FieldMeta> fields = meta.getFields();
        if (values == null || values.length != fields.size()) {
            throw new IllegalArgumentException("expected " + fields.size() + " values for " + meta.getName()
                    + " but got " + (values == null ? 0 : values.length));
        }
        Object[] row = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            row[i] = fields.get(i).normalize(values[i]);
        }
        rows.add(row);
    }

    public int size() {
        return rows.size();
    }

    public CollectionMeta getMeta() {
        return meta;
    }

    /** The id of row i, or null when the meta has no id field. */
    public Object getId(int i) {
        IdFieldMeta id = meta.getIdField();
        return id == null ? null : rows.get(i)[meta.indexOf(id.getName())];
    }

    public Object getValue(int i, String fieldName) {
        int c = meta.indexOf(fieldName);
        if (c < 0) {
            throw new IllegalArgumentException("no field " + fieldName + " in " + meta.getName());
        }
        return rows.get(i)[c];
    }

    @Override
    public String toString() {
        return "CollectionData{" + meta.getName() + ", rows=" + rows.size() + "}";
    }
}
