/*
 * Names where a waiting node can be continued and how its result should be delivered.
 * FlowRuntimeImpl finds the waiting execution by the point's id, while CallBackInfo tells a
 * receiver the delivery type, the id to wake and the host. Both are plain serializable beans with
 * no-argument constructors, so JSON can rebuild them from a saved runtime document.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.io.Serializable;

/**
 * Where a waiting node can be continued: the point's id names the waiting execution inside its
 * runtime (FlowRuntime.resume), the callback info tells a receiver how to deliver the result:
 * callBackType "Await" (a node blocked in Execution.awaitCallBack, woken through its Await by
 * callBackId) or "Interrupt" (a node that stopped the runtime, continued by FlowRuntime.resume);
 * callBackHost is the host the runtime ran on when the point was made. A plain bean, so it travels
 * in messages and JSON.
 */
public class ResumePoint implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Delivery type for a node blocked in Execution.awaitCallBack and woken through its Await by
     * callBackId.
     */
    public static final String TYPE_AWAIT = "Await";
    /**
     * Delivery type for a node that stopped the runtime and is continued through
     * FlowRuntime.resume.
     */
    public static final String TYPE_INTERRUPT = "Interrupt";

    /**
     * FlowRuntimeImpl.findWaiting compares this id with the wait point of each live execution.
     */
    private String id;
    private CallBackInfo callBackInfo;

    public ResumePoint() {
    }

    public ResumePoint(String id, CallBackInfo callBackInfo) {
        this.id = id;
        this.callBackInfo = callBackInfo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CallBackInfo getCallBackInfo() {
        return callBackInfo;
    }

    public void setCallBackInfo(CallBackInfo callBackInfo) {
        this.callBackInfo = callBackInfo;
    }

    @Override
    public String toString() {
        return "ResumePoint{" + id + ", " + callBackInfo + "}";
    }

    /**
     * How the result for a resume point comes back.
     */
    public static class CallBackInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private String callBackId;
        private String callBackType;
        private String callBackHost;

        public CallBackInfo() {
        }

        public CallBackInfo(String callBackId, String callBackType, String callBackHost) {
            this.callBackId = callBackId;
            this.callBackType = callBackType;
            this.callBackHost = callBackHost;
        }

        public String getCallBackId() {
            return callBackId;
        }

        public void setCallBackId(String callBackId) {
            this.callBackId = callBackId;
        }

        public String getCallBackType() {
            return callBackType;
        }

        public void setCallBackType(String callBackType) {
            this.callBackType = callBackType;
        }

        public String getCallBackHost() {
            return callBackHost;
        }

        public void setCallBackHost(String callBackHost) {
            this.callBackHost = callBackHost;
        }

        @Override
        public String toString() {
            // Prints as type:id@host, for example "Interrupt:c1@h1". Missing parts print as
            // "null".
            return callBackType + ":" + callBackId + "@" + callBackHost;
        }
    }
}
