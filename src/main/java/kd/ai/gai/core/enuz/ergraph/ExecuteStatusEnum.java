/*
 * Lists four execution states, each keyed by its lowercase name, which getKey() returns.
 */
package kd.ai.gai.core.enuz.ergraph;

public enum ExecuteStatusEnum {
    INIT("init"), EXECUTING("executing"), COMPLETED("completed"), FAILED("failed");
    private final String key;

    ExecuteStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {return this.key;}
}
