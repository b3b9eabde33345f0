/*
 * Keys manual and scheduled triggers by lowercase strings that getKey() returns.
 */
package kd.ai.gai.core.enuz.ergraph;

public enum TriggerTypeEnum {
    MANUAL("manual"), SCHEDULE("schedule");

    private final String key;

    TriggerTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {return key;}
}
