/*
 * Contract shared by field type enums: a stored code and a display name.
 */
package kd.ai.gai.core.enuz.field.type;

/**
 * 字段类型：getType is the stored type code, getName the text shown for it.
 */
public interface FieldType {

    String getType();

    String getName();
}
