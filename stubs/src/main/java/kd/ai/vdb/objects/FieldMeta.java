// Stand-in for kd.ai.vdb.objects.FieldMeta of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb.objects;

/**
 * A field of a collection: a name and a value type. A text field (made by {@link #text}) is a
 * STRING field that is also tokenized for keyword search.
 */
public class FieldMeta {

    private String name;
    private DataType dataType;
    private TokenizeType tokenizeType;

    public FieldMeta(String name, DataType dataType) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("field name is empty");
        }
        this.name = name;
        this.dataType = dataType == null ? DataType.STRING : dataType;
    }

    public static FieldMeta of(String name, DataType dataType) {
        return new FieldMeta(name, dataType);
    }

    public static FieldMeta text(String name, TokenizeType tokenizeType) {
        FieldMeta meta = new FieldMeta(name, DataType.STRING);
        meta.tokenizeType = tokenizeType == null ? TokenizeType.DEFAULT : tokenizeType;
        return meta;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public TokenizeType getTokenizeType() {
        return tokenizeType;
    }

    /**
     * Converts a value given to {@link CollectionData#append} to the stored form of this field.
     */
    Object normalize(Object value) {
        if (value == null) {
            return null;
        }
        switch (dataType) {
            case INT64:
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return Long.parseLong(value.toString().trim());
            case DOUBLE:
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
                return Double.parseDouble(value.toString().trim());
            case FLOAT:
                if (value instanceof Number) {
                    return ((Number) value).floatValue();
                }
                return Float.parseFloat(value.toString().trim());
            default:
                return value.toString();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + name + ":" + dataType + (tokenizeType != null ? ",text" : "") + "}";
    }
}
