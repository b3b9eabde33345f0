/*
 * Lists the states of a run step and offers two lookups on a raw id: fromId for the exact constant
 * and isEndStatus for whether the step has finished.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

public enum RunStepStatusEnum {

    IN_PROGRESS("in_progress", new MultiLangEnumBridge( "执行中","RunStepStatusEnum_0", "ai-gai-core")),

    CANCELLED("cancelled", new MultiLangEnumBridge( "已取消","RunStepStatusEnum_1", "ai-gai-core")),

    FAILED("failed", new MultiLangEnumBridge( "失败","RunStepStatusEnum_2", "ai-gai-core")),

    COMPLETED("completed", new MultiLangEnumBridge( "执行成功","RunStepStatusEnum_3", "ai-gai-core")),

    EXPIRED("expired", new MultiLangEnumBridge( "已过期","RunStepStatusEnum_4", "ai-gai-core"));

    private final String id;
    private final MultiLangEnumBridge name;

    RunStepStatusEnum(String id, MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Case-sensitive match; an unknown or null id returns null, so callers must check the result.
     */
    public static RunStepStatusEnum fromId(String id) {
        for (RunStepStatusEnum status : RunStepStatusEnum.values()) {
            if (status.getId().equals(id)) {
                return status;
            }
        }
        return null;
    }

    /**
     * Only IN_PROGRESS is not an end state. The check ignores case, so "Completed" counts as ended
     * here while fromId("Completed") returns null; a null id returns false.
     */
    public static boolean isEndStatus(String id) {
        if (StringUtils.equalsIgnoreCase(id, CANCELLED.getId()) || StringUtils.equalsIgnoreCase(id, FAILED.getId()) || StringUtils.equalsIgnoreCase(id, COMPLETED.getId()) || StringUtils.equalsIgnoreCase(id, EXPIRED.getId())) {
            return true;
        }
        return false;
    }
}
