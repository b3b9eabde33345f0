/*
 * String property keys used to read and set data source data. There are three groups: header
 * properties of a data source, properties of each of its fields, and properties of columns
 * described for a CSV source.
 */
package kd.ai.gai.core.nl2api.constant;

public class DataSourceFieldKeyConst {
    /**
     * Header-level properties of a data source record.
     */
    public static final String KEY_NUMBER = "number";  // 编码
    public static final String KEY_NAME = "name";  // 名称
    public static final String KEY_TYPE = "type";  // 类型
    public static final String KEY_METADATA = "metadata";  // 描述
    public static final String KEY_ENABLE = "enable";  // 是否启用
    public static final String KEY_STATUS = "status";  // 审核状态
    public static final String KEY_MASTERID = "masterid";  // ID
    public static final String KEY_METADATA_TAG = "metadata_tag";  // 元数据
    public static final String KEY_ENTITY_NUMBER = "entitynumber";  // 指定单据
    public static final String KEY_SPLITCHAR = "splitchar";  // 换行分隔符
    public static final String KEY_FIRST_LINE_COL_NAME = "firstlinecolname";  // 字段(首行为列名)
    public static final String KEY_ATTACHEMENTID = "attachmentid";  // CSV文件

    /**
     * Per-field properties; the values of KEY_FIELD_TYPE and KEY_FIELD_ROLE are described by
     * FieldTypeEnum and FieldRoleEnum.
     */
    public static final String KEY_FIELD_NAME = "fieldname";  // 字段名称
    public static final String KEY_FIELD_KEY = "fieldkey";   // 字段Key
    public static final String KEY_FIELD_ENUM_KV = "enumkv";   // 枚举值
    public static final String KEY_FIELD_ENABLE_VALUE_REPO = "enablevaluerepo";   // 启用值库
    public static final String KEY_FIELD_TYPE = "fieldtype";   // 数据类型
    public static final String KEY_FIELD_ID = "fieldid";   // 字段ID
    public static final String KEY_FIELD_IS_MUST = "filedismust";   // 是否必填
    public static final String KEY_FIELD_ROLE = "fieldrole"; //字段角色
    public static final String KEY_ENTITY_KEY = "entitykey"; //实体标识
    public static final String KEY_FIELD_REF_ENTITY_ID = "refentityid";  // 关联实体id
    public static final String KEY_FIELD_REF_ENTITY_NAME = "refentityname";  // 关联实体名称

    /**
     * Per-column properties of a CSV data source.
     */
    public static final String KEY_CSV_DISPLAY_NAME = "csvdisplayname";
    public static final String KEY_CSV_FIELD_KEY = "csvfieldkey";
    public static final String KEY_CSV_FIELD_TYPE = "csvfieldtype";  // 类型
    /**
     * Expected values are the ids of FieldRoleEnum: TIME, DIM or METRIC.
     */
    public static final String KEY_CSV_FIELD_ROLE = "csvfieldrole";  // TIME - 时间字段；DIM - 维度字段；METRIC - 指标字段；
}
