/*
 * Plain bean describing one Java-plugin node call.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * A Java-plugin node's call into a business app: the app, the IGPTAction (back end) or
 * IGPTFormAction (front end, frontOperation) class, the action name and its parameters. A front
 * end operation runs on the page pageId and answers later through a ForwardMessage.
 */
public class JavaActionMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    private int nodeId;
    /**
     * The target page for a front-end operation.
     */
    private String pageId;
    private String appId;
    /**
     * Class name as text. When it names SysOperateHandler, the action runs inside this module
     * instead of a business app.
     */
    private String className;
    /**
     * Passed to the action as its name; SysOperateHandler uses it to pick one of its own action
     * classes.
     */
    private String actionName;
    /**
     * false when never set, so a call is a back-end IGPTAction call by default.
     */
    private boolean frontOperation;
    /**
     * String parameters for the action; SysOperateHandler replaces a null map with an empty one.
     */
    private Map<String, String> params;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public boolean isFrontOperation() {
        return frontOperation;
    }

    public void setFrontOperation(boolean frontOperation) {
        this.frontOperation = frontOperation;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
