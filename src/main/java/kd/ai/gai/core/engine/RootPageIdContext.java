/*
 * Serializable bean tying a root page id to a chat session id and a map of string data, filled by
 * a three-argument constructor or setters with no checks.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;
import java.util.Map;

/**
 * What is kept per root page (a main console or the page a side bar lives in): the chat session
 * shown there and data one page hands to the page opened after it (crossPageDataMap, e.g. set by
 * GaiUtils.openApp before the app console opens). Stored in the app cache under
 * "RootPageId-" + rootPageId by FlowCacheData.
 */
public class RootPageIdContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String rootPageId;
    private String chatSessionId;
    /**
     * Kept by reference and null unless given, so a reader checks for null and changes to the
     * caller's map show here.
     */
    private Map<String, String> crossPageDataMap;

    public RootPageIdContext() {
    }

    /**
     * Arguments follow field order: root page id, chat session id, map.
     */
    public RootPageIdContext(String rootPageId, String chatSessionId, Map<String, String> crossPageDataMap) {
        this.rootPageId = rootPageId;
        this.chatSessionId = chatSessionId;
        this.crossPageDataMap = crossPageDataMap;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getCrossPageDataMap() {
        return crossPageDataMap;
    }

    public void setCrossPageDataMap(Map<String, String> crossPageDataMap) {
        this.crossPageDataMap = crossPageDataMap;
    }
}
