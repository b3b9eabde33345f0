// Stand-in for kd.ai.vdb.objects.IdFieldMeta of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb.objects;

/**
 * The primary-key field of a collection, named "_id" unless named otherwise. Ids are kept as
 * strings.
 */
public class IdFieldMeta extends FieldMeta {

    public static final String DEFAULT_NAME = "_id";

    public IdFieldMeta() {
        this(DEFAULT_NAME);
    }

    public IdFieldMeta(String name) {
        super(name, DataType.STRING);
    }

    @Override
    Object normalize(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("id value is null");
        }
        return value.toString();
    }
}
