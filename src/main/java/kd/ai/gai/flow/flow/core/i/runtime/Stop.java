/*
 * A single shared unchecked exception with no stack trace or suppression, thrown to unwind a
 * terminated run.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

/**
 * Unwinds a run after the runtime was terminated.
 */
final class Stop extends RuntimeException {
    private static final long serialVersionUID = 1L;

    static final Stop INSTANCE = new Stop();

    private Stop() {
        super("flow runtime terminated", null, false, false);
    }
}
