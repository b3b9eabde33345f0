/*
 * Gives a variable type three conversion hooks. Each one returns its argument by default, so a
 * type overrides only the conversions it needs.
 */
package kd.ai.gai.flow.dt;

/**
 * The type of a flow variable. The engine uses it only at the edges of a run: values handed to
 * FlowRuntime.execute are narrowed into the inner form of their input variable. Inside a run
 * values are stored as they are set.
 */
public interface DataType {

    /** Converts an outside value (input, constant) into the inner form. */
    default Object narrow(Object outerValue) {
        return outerValue;
    }

    /** Converts an inner value into its stored form. */
    default Object forSave(Object innerValue) {
        return innerValue;
    }

    /** Converts an inner value into a JSON-friendly form. */
    default Object forJson(Object innerValue) {
        return innerValue;
    }
}
