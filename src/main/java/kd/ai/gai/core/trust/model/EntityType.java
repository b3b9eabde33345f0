/*
 * Lists the kinds of personal data that are detected and masked, with a lenient parser for stored
 * names.
 */
package kd.ai.gai.core.trust.model;

/**
 * 可识别并脱敏的个人信息（PII）类型。名称即个人信息设置中保存的值。
 */
public enum EntityType {
    /**
     * 信用卡、银行卡号
     */
    CREDIT_CARD,
    /**
     * 手机、座机、400 等电话号码
     */
    PHONE_NUMBER;

    /**
     * Matches the constant name ignoring case and surrounding blanks; null or an unknown name gives
     * null.
     */
    public static EntityType parse(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        // " phone_number " gives PHONE_NUMBER; "PHONE" gives null.
        for (EntityType type : values()) {
            if (type.name().equalsIgnoreCase(trimmed)) {
                return type;
            }
        }
        return null;
    }
}
