/*
 * Collects string constants and enums that describe OpenAPI parameter and service types. DataType
 * pairs each constant with a mixed-case type spelling. OpenApiServiceType maps an integer code to
 * a form identifier and can be looked up by that code. ParamType sorts seven parameter kinds by
 * basic and array flags, and turns free-form type spellings, including generic array spellings,
 * into one of them. arraySet is a static set that is filled once when the class loads.
 */
package kd.ai.gai.core.agent.tool;

import com.google.common.collect.Lists;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 开放服务 的常量定义
 */
public class CosmicOpenAPIConstant {

    /**
     * OpenApi 是否必传: 是
     */
    public static final String OPEN_API_PARAM_MUST_YES = "1";
    /**
     * OpenApi 是否必传: 否
     */
    public static final String OPEN_API_PARAM_MUST_NO = "0";

    /**
     * Returns the label that ResManager.loadKDString gives for key CosmicOpenAPIConstant_0 of
     * module ai-gai-core, with 是 passed as its text. This is the display form, unlike the stored
     * code OPEN_API_PARAM_MUST_YES, which is "1".
     */
    public static String getOpenApiParamMustYes() {
        return ResManager.loadKDString("是", "CosmicOpenAPIConstant_0", "ai-gai-core");
    }


    /**
     * OpenApi 入参字段名: pageSize
     */
    public static final String OPEN_API_PARAM_NAME_PAGE_SIZE = "pageSize";
    /**
     * OpenApi 入参字段名: pageNo
     */
    public static final String OPEN_API_PARAM_NAME_PAGE_NO = "pageNo";


    /**
     * OpenApi服务类型（标准、自定义、脚本、AI编排服务等）
     */
    public static final String API_SERVICE_TYPE = "apiservicetype";

    /**
     * 自定义开放服务返回结果是否忽略status字段
     */
    public static final String IS_OUT_PARAM_WITHOUT_STATUS = "isoutparawithoutstatus";
    /**
     * 类名
     */
    public static final String CLASS_NAME = "classname";
    /**
     * 方法名
     */
    public static final String METHOD_NAME = "methodname";
    /**
     * 所属应用
     */
    public static final String APP_ID = "appid";
    /**
     * 编码
     */
    public static final String NUMBER = "number";
    /**
     * openapi_apilist
     */
    public static final String OPEN_API_API_LIST = "openapi_apilist";


    //----openapi_apilist----
    /***
     * URL地址格式
     */
    public static final String URL_FORMAT = "urlformat";

    /***
     * 描述
     */
    public static final String DESCRIPTION = "discription";

    /**
     * 服务名称
     */
    public static final String NAME = "name";
    /**
     * 请求类型
     */
    public static final String HTTP_METHOD = "httpmethod";
    /**
     * 服务标识
     */
    public static final String OPERATION = "operation";


    //-------请求头---------
    /**
     * 请求头
     */
    public static final String HEADER_ENTRY_ENTITY = "headerentryentity";

    /**
     * 请求BODY
     */
    public static final String BODY_ENTRY_ENTITY = "bodyentryentity";


    /**
     * 响应参数分录
     */
    public static final String RESP_ENTRY_ENTITY = "respentryentity";


    //----Start: 范例描述 字段 ----
    /**
     * 范例描述字段
     */
    public static final String DESC = "desc";
    /**
     * 范例字段
     */
    public static final String EXAMPLE = "example";
    /**
     * 请求头名称
     */
    public static final String HEADER_NAME = "headername";
    /**
     * 请求头描述
     */
    public static final String HEADER_DESCRIPTION = "headerdes";
    /**
     * 请求头值
     */
    public static final String HEADER_VALUE = "headervalue";

    //----End: 范例描述 字段 ----


    /**
     * 参数字段
     */
    public static final String PARAM_NAME = "paramname";
    /**
     * 对象属性名称
     */
    public static final String OBJ_PROP_NAME = "objpropname";
    /**
     * 参数类型
     */
    public static final String PARAM_TYPE = "paramtype";
    /**
     * 响应参数名
     */
    public static final String RESP_PARAM_NAME = "respparamname";
    /**
     * 对象属性名称
     */
    public static final String RESP_OBJ_PROP_NAME = "respobjpropname";

    /**
     * 响应参数类型
     */
    public static final String RESP_PARAM_TYPE = "respparamtype";

    /**
     * 是否必传
     */
    public static final String MUST = "must";

    /**
     * 响应参数是否必传
     */
    public static final String RESPPARAMMUST = "respparammust";
    /**
     * 参数描述
     */
    public static final String BODYPARAMDES = "bodyparamdes";
    /**
     * 响应参数描述
     */
    public static final String RESPDES = "respdes";

    /**
     * 请求参数层级
     */
    public static final String BODY_LEVEL = "body_level";
    /**
     * 响应数据参数层级
     */
    public static final String RESP_LEVEL = "resp_level";
    /**
     * 响应数据范例
     */
    public static final String RESPEXAMPLE = "respexample";


    /**
     * 响应参数的 name
     */
    public static final String ENTRIES = "Entries";

    /**
     * 数据 data
     */
    public static final String DATA = "data";

    /**
     * 请求接口返回结果包装
     */
    public static final String RESULT = "result";


    /**
     * 错误条数 failCount
     */
    public static final String FAIL_COUNT = "failCount";
    /**
     * 成功条数 successCount
     */
    public static final String SUCCESS_COUNT = "successCount";


    /**
     * 错误码 errorCode
     */
    public static final String ERROR_CODE = "errorCode";

    /**
     * 错误信息 message
     */
    public static final String MESSAGE = "message";

    /**
     * 状态码 status
     */
    public static final String STATUS = "status";

    /**
     * 入参使用多值 is_req_mul_value
     */
    public static final String IS_REQ_MUL_VALUE = "is_req_mul_value";


    /**
     * 返回结果使用多值 is_resp_mul_value
     */
    public static final String IS_RESP_MUL_VALUE = "is_resp_mul_value";


    /**
     * 总记录数
     */
    public static final String TOTAL_COUNT = "totalCount";

    /**
     * 过滤条件
     */
    public static final String FILTER = "filter";

    /**
     * 行数据
     */
    public static final String ROWS = "rows";

    public static final String PID = "pid";
    /**
     * 是否是末尾页
     */
    public static final String LAST_PAGE = "lastPage";

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String ACCESS_TOKEN = "accesstoken";

    public static final String IDEMPOTENCY_KEY = "Idempotency-Key";


    public static final String ID = "id";

    public static final String TYPE = "type";
    /**
     * 多个查询字段
     */
    public static final String KEYS = "keys";
    /**
     * 单据状态
     */
    public static final String BILLSTATUS = "billStatus";
    /**
     * 错误信息
     */
    public static final String ERRORS = "errors";

    /**
     * The getType spellings are the mixed-case forms that ParamType.convertStringToParamType
     * lowercases before matching. For example, ARRAY_STRING's "Array<String>" becomes
     * "array<string>" and gives ParamType.ARRAY, while ARRAY_MAP's "Array<Map>" is not listed
     * there and gives STRING.
     */
    public enum DataType {
        STRING("String"),
        LONG("Long"),
        INTEGER("Integer"),
        DATE("Date"),
        DATE_TIME("DateTime"),
        BOOLEAN("Boolean"),
        DECIMAL("Decimal"),
        FLOAT("Float"),
        ARRAY_INTEGER("Array<Integer>"),
        ARRAY_LONG("Array<Long>"),
        ARRAY_STRING("Array<String>"),
        ARRAY_DATE("Array<Date>"),
        FLEX("Flex"),
        ENTRIES("Entries"),

        STRUCT("Struct"),
        NUMBER("Number"),
        ARRAY("Array"),


        ARRAY_MAP("Array<Map>"),
        ARRAY_OBJECT("Array<Object>"),
        OBJECT("Object"),
        ;

        /**
         * Only the constructor assigns this, so each constant keeps the spelling it was declared
         * with.
         */
        private String type;

        DataType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

    }

    /**
     * Public, static and mutable, so any code can add to or remove from it after the static block
     * runs. Lookups are exact and case-sensitive: "Array<Long>" is a member, but "array<long>" and
     * "Array<Boolean>" are not.
     */
    public static Set<String> arraySet = new HashSet<>();

    static {
        arraySet.add("Array<String>");
        arraySet.add("Array<Long>");
        arraySet.add("Array<Integer>");
        arraySet.add("Array<Date>");
        arraySet.add("List<String>");
        arraySet.add("List<Integer>");
        arraySet.add("List<Long>");
        arraySet.add("List<Boolean>");
        arraySet.add("List<Short>");
        arraySet.add("List<Byte>");
        arraySet.add("List<Float>");
        arraySet.add("List<Double>");
        arraySet.add("List<Character>");
    }

    /**
     * OpenApi服务类型（标准、自定义、脚本、AI编排服务等）
     */
    public enum OpenApiServiceType {
        /**
         * OPERATION and AI share the form id OPEN_API_API_LIST, so the form id alone cannot tell
         * them apart. The integer codes 0 to 4 are distinct and are what fromOpenApiServiceType
         * matches on.
         */
        OPERATION(0, OPEN_API_API_LIST),
        AI(1, OPEN_API_API_LIST),
        CUSTOM(2, "openapi_customapi"),
        SCRIPT(3, "openapi_scriptapi"),
        SERVLET(4, "openapi_customservlet");

        private int type;

        private String formId;

        public int getType() {
            return type;
        }

        /**
         * Enum constants are single shared instances, so this changes the code for every user of
         * the constant. It also changes which constant fromOpenApiServiceType returns for a given
         * number.
         */
        public void setType(int type) {
            this.type = type;
        }

        public String getFormId() {
            return formId;
        }

        /**
         * Like setType, this changes the form id seen by all code that uses this constant.
         */
        public void setFormId(String formId) {
            this.formId = formId;
        }

        /**
         * Leaves formId null. None of the five declared constants uses this constructor.
         */
        OpenApiServiceType(int type) {
            this.type = type;
        }

        OpenApiServiceType(int type, String formId) {
            this.type = type;
            this.formId = formId;
        }

        /**
         * Scans the constants in declaration order and returns the first one whose current code
         * matches. For example, 2 gives CUSTOM, while 7 or -1 throws IllegalArgumentException.
         */
        public static OpenApiServiceType fromOpenApiServiceType(int type) {
            for (OpenApiServiceType value : OpenApiServiceType.values()) {
                if (value.getType() == type) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        /**
         * Builds a new EnumSet on each call, so callers may change it freely. The result holds
         * OPERATION, CUSTOM and SCRIPT.
         */
        public static EnumSet<OpenApiServiceType> getVer5SupportType() {
            //当前仅处理操作类型、自定义类型、脚本类型
            EnumSet<OpenApiServiceType> enumSet = EnumSet.allOf(OpenApiServiceType.class);
            enumSet.remove(AI);
            enumSet.remove(SERVLET);
            return enumSet;
        }


    }

    /**
     * The five scalar kinds are basic and not array. OBJECT is neither basic nor array, and ARRAY
     * is the only kind flagged as array.
     */
    public enum ParamType {
        STRING("string", true, false),
        INTEGER("integer", true, false),
        FLOAT("float", true, false),
        BOOLEAN("boolean", true, false),
        DATE("date", true, false),
        OBJECT("object", false, false),
        ARRAY("array", false, true);
        private final String desc;
        private final boolean basic;
        private final boolean array;

        /**
         * values() returns a fresh copy of the array on each call. This array is built once and
         * shared by parse and both filter methods.
         */
        public static final ParamType[] VALUES = values();

        ParamType(String desc, boolean basic, boolean array) {
            this.desc = desc;
            this.basic = basic;
            this.array = array;
        }

        public String getDesc() {
            return desc;
        }

        public boolean isBasic() {
            return basic;
        }

        public boolean isArray() {
            return array;
        }


        /**
         * Matches the lowercase desc exactly and with case. So "string" gives STRING, but "String"
         * or null throws IllegalArgumentException, unlike convertStringToParamType, which never
         * throws.
         */
        public static ParamType parse(String desc) {
            for (ParamType paramType : VALUES) {
                if (paramType.getDesc().equals(desc)) {
                    return paramType;
                }
            }
            throw new IllegalArgumentException("Can not find a valid Param Type");
        }

        /**
         * Returns a new list in declaration order. For example, true gives STRING, INTEGER, FLOAT,
         * BOOLEAN and DATE, and false gives OBJECT and ARRAY.
         */
        public static List<ParamType> getParamTypesByBasic(boolean basic) {
            List<ParamType> paramTypes = Lists.newArrayList();
            for (ParamType paramType : VALUES) {
                if (paramType.isBasic() == basic) {
                    paramTypes.add(paramType);
                }
            }
            return paramTypes;
        }

        /**
         * Returns a new list in declaration order. For example, true gives only ARRAY, and false
         * gives the other six kinds.
         */
        public static List<ParamType> getParamTypesByArr(boolean array) {
            List<ParamType> paramTypes = Lists.newArrayList();
            for (ParamType paramType : VALUES) {
                if (paramType.isArray() == array) {
                    paramTypes.add(paramType);
                }
            }
            return paramTypes;

        }

        /**
         * Matching ignores case. Null or blank input gives STRING, as does any spelling not listed
         * here. For example, "DateTime" and "Decimal" both come back as STRING.
         */
        public static ParamType convertStringToParamType(String typeStr) {
            if (StringUtils.isBlank(typeStr)) {
                return STRING;
            }
            // toLowerCase uses the default locale. Wider spellings fold into narrower kinds:
            // "Long" gives INTEGER and "Double" gives FLOAT. Array spellings must match a listed
            // form, so "Array<Map>" and "List<String>" fall through to STRING.
            switch (typeStr.toLowerCase()) {
                case "long":
                case "integer":
                    return INTEGER;
                case "float":
                case "double":
                    return FLOAT;
                case "boolean":
                    return BOOLEAN;
                case "date":
                    return DATE;
                case "object":
                    return OBJECT;
                case "array<string>":
                case "array<long>":
                case "array<integer>":
                case "array<object>":
                case "array<float>":
                case "array<boolean>":
                case "array<date>":
                case "array<array>":
                case "array":
                    return ARRAY;
                default:
                    return STRING;
            }
        }


        /**
         * 获取数组元素类型
         */
        public static ParamType getItemParmType(String typeStr) {
            // Non-array inputs return the same kind that convertStringToParamType returns. For
            // example, "Double" gives FLOAT and null gives STRING.
            ParamType paramType = convertStringToParamType(typeStr);
            if (paramType != ARRAY) {
                return paramType;
            }
            // A bare array spelling in any case, such as "Array" or "array", names no element
            // type, so the result is null.
            if ("ARRAY".equalsIgnoreCase(typeStr)) {
                return null;
            }
            // The replacement of "Array<" is case-sensitive. For example, "Array<Long>" becomes
            // "Long" and then INTEGER, and "Array<Array>" becomes "Array" and then ARRAY. A
            // lowercase "array<long>" only loses its ">" and becomes "array<long", which converts
            // to STRING.
            String itemTypeStr = typeStr.replace("Array<", "").replace(">", "");
            if (StringUtils.isBlank(itemTypeStr)) {
                return null;
            }
            return convertStringToParamType(itemTypeStr);
        }

    }

}
