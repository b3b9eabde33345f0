// Stand-in for kd.ai.vdb.objects.DataType of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb.objects;

/**
 * Value type of a field. For a vector field it is the element type: DOUBLE vectors hold double[],
 * FLOAT vectors hold float[].
 */
public enum DataType {
    STRING,
    INT64,
    DOUBLE,
    FLOAT
}
