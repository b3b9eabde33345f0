/*
 * Key-value store kept as rows of the gai_flow_session_store entity, where each row holds a chat
 * session id, a key and a string value in value_tag. Writes upsert by first loading the row for
 * the session and key pair. Reads return the stored string or null, and getAndRemove deletes the
 * row after loading it so a value is handed out once. Deletes filter on the session id plus one or
 * more keys. Every operation goes straight to the platform's data services, and nothing is cached
 * here.
 */
package kd.ai.gai.core.flow.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FlowPersistStore {

    /**
     * Static-only utility; the private constructor blocks instances.
     */
    private FlowPersistStore() {
    }

    private static final String KEY_CHAT_SESSION_ID = "chatsessionid";
    private static final String KEY_KEY = "key";
    private static final String KEY_VALUE_TAG = "value_tag";

    /**
     * The lookup before saving is what keeps one row per session and key; creating a row without
     * it would add duplicates.
     */
    public static void put(String chatSessionId, String key, String value) {
        DynamicObject storeData = getStoreData(chatSessionId, key);
        if (storeData == null) {
            storeData = BusinessDataServiceHelper.newDynamicObject("gai_flow_session_store");
            storeData.set(KEY_CHAT_SESSION_ID, chatSessionId);
            storeData.set(KEY_KEY, key);
            // createtime is set only when the row is new, while modifytime below is refreshed on
            // every put.
            storeData.set("createtime", KDDateUtils.now());
        }
        storeData.set(KEY_VALUE_TAG, value);
        storeData.set("modifytime", KDDateUtils.now());
        SaveServiceHelper.save(new DynamicObject[] {storeData});
    }

    public static String get(String chatSessionId, String key) {
        DynamicObject storeData = getStoreData(chatSessionId, key);
        if (storeData != null) {
            return storeData.getString(KEY_VALUE_TAG);
        }
        return null;
    }

    /**
     * The value is read from the object loaded before the delete, so it is still returned after
     * the row is gone. If no row matches, nothing is deleted and null comes back.
     */
    public static String getAndRemove(String chatSessionId, String key) {
        DynamicObject storeData = getStoreData(chatSessionId, key);
        if (storeData != null) {
            DeleteServiceHelper.delete("gai_flow_session_store",
                new QFilter[] {new QFilter(KEY_CHAT_SESSION_ID, "=", chatSessionId),
                    new QFilter(KEY_KEY, "in", key)});
            return storeData.getString(KEY_VALUE_TAG);
        }
        return null;
    }

    /**
     * Deletes the rows for every listed key in one call, and keys that are missing are simply
     * skipped.
     */
    public static void remove(String chatSessionId, String... key) {
        DeleteServiceHelper.delete("gai_flow_session_store",
            new QFilter[] {new QFilter(KEY_CHAT_SESSION_ID, "=", chatSessionId),
                new QFilter(KEY_KEY, "in", key)});
    }

    /**
     * Matches on both the session id and the exact key, which is the lookup that put, get and
     * getAndRemove share.
     */
    private static DynamicObject getStoreData(String chatSessionId, String key) {
        return BusinessDataServiceHelper.loadSingle("gai_flow_session_store",
            new QFilter[] {new QFilter(KEY_CHAT_SESSION_ID, "=", chatSessionId),
                new QFilter(KEY_KEY, "=", key)});
    }

}
