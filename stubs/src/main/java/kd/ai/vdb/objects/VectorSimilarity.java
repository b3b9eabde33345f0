// Stand-in for kd.ai.vdb.objects.VectorSimilarity of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb.objects;

/**
 * Metric of a vector field. The search score is the raw metric: COSINE the cosine similarity in
 * [-1, 1] (higher is nearer), L2 the Euclidean distance (lower is nearer), IP the inner product
 * (higher is nearer).
 */
public enum VectorSimilarity {
    COSINE,
    L2,
    IP
}
