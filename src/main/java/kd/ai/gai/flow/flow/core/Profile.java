/*
 * Run mode picked per runtime through FlowRuntime.setProfile.
 */
package kd.ai.gai.flow.flow.core;

/**
 * How a runtime is run. DEBUG logs every delivered event.
 */
public enum Profile {
    NONE,
    DEBUG
}
