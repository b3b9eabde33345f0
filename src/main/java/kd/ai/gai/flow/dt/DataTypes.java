/*
 * Provides the basic types as shared singletons built on one implementation that switches on the
 * type's name, plus list types that narrow each item with their element type. Narrowing delegates
 * to D, so the basic types accept the same lenient input and raise IllegalArgumentException on the
 * same failures. For example, a list of INTEGER narrows ["1", 2.9] to [1, 2].
 */
package kd.ai.gai.flow.dt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * The engine's basic data types.
 */
public final class DataTypes {

    /** Any value, kept as it is. */
    public static final DataType ANY = new Basic("ANY");
    /** Text; maps and collections become JSON text. */
    public static final DataType STRING = new Basic("STRING");
    /** Whole number held as an Integer. */
    public static final DataType INTEGER = new Basic("INTEGER");
    /** Whole number held as a Long. */
    public static final DataType LONG = new Basic("LONG");
    /** Decimal number held as a Double. */
    public static final DataType DOUBLE = new Basic("DOUBLE");
    /**
     * Boolean read through D.x, which accepts true/false, yes/no, y/n and 1/0 text in any case,
     * and numbers by whether they are zero.
     */
    public static final DataType BOOLEAN = new Basic("BOOLEAN");
    /** Point in time held as a Timestamp. */
    public static final DataType DATETIME = new Basic("DATETIME");

    private DataTypes() {
    }

    /** A list type with the given element type. */
    public static CollectionDataType listType(DataType elementType) {
        // A null element type becomes ANY, so the items are kept as they are.
        return new ListType(elementType == null ? ANY : elementType);
    }

    /**
     * Only narrow is overridden, so forSave and forJson keep the DataType defaults and return the
     * value unchanged.
     */
    private static final class Basic implements DataType {
        private final String name;

        Basic(String name) {
            this.name = name;
        }

        @Override
        public Object narrow(Object v) {
            if (v == null) {
                return null;
            }
            // ANY reaches the default branch and returns the value unchanged.
            switch (name) {
                case "STRING":
                    // Maps and collections become JSON text through fastjson; other values go
                    // through D.s, so a BigDecimal stays in plain notation.
                    return v instanceof Map || v instanceof Collection ? JSON.toJSONString(v) : D.s(v);
                case "INTEGER":
                    return D.i(v);
                case "LONG":
                    return D.l(v);
                case "DOUBLE":
                    return D.d(v);
                case "BOOLEAN":
                    return D.x(v);
                case "DATETIME":
                    return D.t(v);
                default:
                    return v;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final class ListType implements CollectionDataType {
        private final DataType elementType;

        ListType(DataType elementType) {
            this.elementType = elementType;
        }

        @Override
        public DataType getElementType() {
            return elementType;
        }

        @Override
        public Object narrow(Object v) {
            if (v == null) {
                return null;
            }
            // Always a new list, even for a single item, so the result never shares the caller's
            // collection.
            List<Object> result = new ArrayList<>();
            // Text that starts with [ after trimming is parsed as a JSON array first, so "[1,2]"
            // yields two items; any other text becomes a one-item list.
            if (v instanceof String && ((String) v).trim().startsWith("[")) {
                v = JSON.parseArray((String) v);
            }
            if (v instanceof Collection) {
                for (Object item : (Collection<?>) v) {
                    result.add(elementType.narrow(item));
                }
            } else if (v instanceof Object[]) {
                for (Object item : (Object[]) v) {
                    result.add(elementType.narrow(item));
                }
            } else {
                // A single value that is not a collection or array is wrapped: narrowing 5 with a
                // list of STRING gives ["5"].
                result.add(elementType.narrow(v));
            }
            return result;
        }

        @Override
        public String toString() {
            return "LIST<" + elementType + ">";
        }
    }
}
