// Stand-in for kd.ai.vdb.objects.CollectionMeta of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Name and ordered fields of a collection, or the columns of a result. The field order is the
 * order of the positional values of {@link CollectionData#append}.
 */
public class CollectionMeta {

    private String name;
    private List<FieldMeta> fields = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addField(FieldMeta field) {
        if (field == null) {
            throw new IllegalArgumentException("field is null");
        }
        if (contains(field.getName())) {
            throw new IllegalArgumentException("duplicate field: " + field.getName());
        }
        if (field instanceof IdFieldMeta && getIdField() != null) {
            throw new IllegalArgumentException("a collection has one id field");
        }
        fields.add(field);
    }

    public List<FieldMeta> getFields() {
        return fields;
    }

    public boolean contains(String fieldName) {
        return indexOf(fieldName) >= 0;
    }

    int indexOf(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    public IdFieldMeta getIdField() {
        for (FieldMeta f : fields) {
            if (f instanceof IdFieldMeta) {
                return (IdFieldMeta) f;
            }
        }
        return null;
    }

    public ScoreFieldMeta getScoreField() {
        for (FieldMeta f : fields) {
            if (f instanceof ScoreFieldMeta) {
                return (ScoreFieldMeta) f;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "CollectionMeta{" + name + ", " + fields + "}";
    }
}
