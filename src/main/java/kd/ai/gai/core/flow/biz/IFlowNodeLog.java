/*
 * Defines what node code needs from a trace log: recording parameters and single values, closing
 * with a result, and nesting child logs.
 */
package kd.ai.gai.core.flow.biz;

import java.util.Map;

import kd.ai.gai.core.engine.Result;

/**
 * The trace log of one node execution (implemented by trace.entity.FlowNodeLog): its inputs,
 * outputs, meta data, its end with a result, and child logs for the parts it runs (loop passes,
 * batch items).
 */
public interface IFlowNodeLog {

    /**
     * Takes a whole parameter map at once, whereas logInput adds one named value.
     */
    void logInputParams(Map<String, Object> params);

    void logOutputParams(Map<String, Object> params);

    /** Ends the log with the result (its error code tells success or failure). */
    void logEnd(Result result);

    void logInput(String key, Object value);

    void logOutput(String key, Object value);

    void logMetaData(String key, Object value);

    /** A new log under this one. */
    IFlowNodeLog createChildLog(String id, String name);
}
