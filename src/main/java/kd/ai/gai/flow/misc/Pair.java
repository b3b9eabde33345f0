/*
 * Value holder that couples two values, either of which may be null. Equality and hash both come
 * from Objects.equals and Objects.hash over the parts, so equal pairs hash alike. Serialization
 * works only when both parts are serializable.
 */
package kd.ai.gai.flow.misc;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable pair of two values. Equal when both parts are equal, so it can be used as a map key.
 */
public final class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final A a;
    private final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(a, other.a) && Objects.equals(b, other.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }

    @Override
    public String toString() {
        // Renders as (a, b), with null parts printed as null, for example (x, null).
        return "(" + a + ", " + b + ")";
    }
}
