// Stand-in for kd.ai.vdb.objects.VectorFieldMeta of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb.objects;

import java.util.List;

/**
 * A dense vector field of a fixed dimension, searched with the given metric. Values are double[]
 * when the element type is DOUBLE and float[] when it is FLOAT; a List of numbers is accepted on
 * append.
 */
public class VectorFieldMeta extends FieldMeta {

    private int dim;
    private VectorSimilarity similarity;

    public VectorFieldMeta(String name, DataType elementType, int dim, VectorSimilarity similarity) {
        super(name, elementType == DataType.FLOAT ? DataType.FLOAT : DataType.DOUBLE);
        if (dim <= 0) {
            throw new IllegalArgumentException("vector dimension must be positive: " + dim);
        }
        this.dim = dim;
        this.similarity = similarity == null ? VectorSimilarity.COSINE : similarity;
    }

    public int getDim() {
        return dim;
    }

    public VectorSimilarity getSimilarity() {
        return similarity;
    }

    @Override
    Object normalize(Object value) {
        if (value == null) {
            return null;
        }
        double[] d = toDoubles(value);
        if (d.length != dim) {
            throw new IllegalArgumentException("vector field " + getName() + " expects dimension " + dim + " but got " + d.length);
        }
        if (getDataType() == DataType.FLOAT) {
            float[] f = new float[d.length];
            for (int i = 0; i < d.length; i++) {
                f[i] = (float) d[i];
            }
            return f;
        }
        return d;
    }

    /** Reads a double[], float[] or List of numbers as doubles. */
    static double[] toDoubles(Object value) {
        if (value instanceof double[]) {
            return ((double[]) value).clone();
        }
        if (value instanceof float[]) {
            float[] f = (float[]) value;
            double[] d = new double[f.length];
            for (int i = 0; i < f.length; i++) {
                d[i] = f[i];
            }
            return d;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            double[] d = new double[list.size()];
            for (int i = 0; i < d.length; i++) {
                d[i] = ((Number) list.get(i)).doubleValue();
            }
            return d;
        }
        if (value instanceof Number[]) {
            Number[] n = (Number[]) value;
            double[] d = new double[n.length];
            for (int i = 0; i < n.length; i++) {
                d[i] = n[i].doubleValue();
            }
            return d;
        }
        throw new IllegalArgumentException("not a vector: " + value.getClass().getName());
    }
}
