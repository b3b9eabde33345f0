/*
 * Value holder for three values, any of which may be null, built like Pair. Equality compares all
 * three parts with Objects.equals and the hash combines them with Objects.hash, so equal triples
 * land in the same hash bucket when used as map keys. Serializable only when all parts are.
 */
package kd.ai.gai.flow.misc;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable triple of values. Equal when all three parts are equal, so it can be used as a map
 * key (for example a cache keyed by account, tenant and user).
 */
public final class Triple<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final A a;
    private final B b;
    private final C c;

    public Triple(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    public C getC() {
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Triple)) {
            return false;
        }
        Triple<?, ?, ?> other = (Triple<?, ?, ?>) o;
        // Order matters: (1, 2, 3) is not equal to (3, 2, 1).
        return Objects.equals(a, other.a) && Objects.equals(b, other.b) && Objects.equals(c, other.c);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, c);
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ", " + c + ")";
    }
}
