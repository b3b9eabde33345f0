/*
 * Holds only static lookups: two localized description strings, plus nested enums that map stored
 * tool codes, MIME text, schema type names and parameter locations to constants. Every lookup
 * method treats blank input the same way: null, empty or whitespace-only text returns null before
 * any comparison. Otherwise it trims the input, compares ignoring case and returns the first match
 * in declaration order. Unknown text also returns null rather than throwing, so callers must
 * null-check the result. The localized strings are fetched by key from the ai-gai-core resources
 * through ResManager on every call, not cached here.
 */
package kd.ai.gai.core.agent.tool;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能体工具的常量定义：工具类型、请求体类型、参数类型以及 OpenAPI 参数位置。
 */
public class ToolConstant {

    /**
     * Private constructor, so the class cannot be instantiated from outside; only its static
     * members are used.
     */
    private ToolConstant() {
    }

    /**
     * 校验 RESTful 接口返回结构时，模板一侧（工具定义的输出参数）的描述文字。
     */
    public static String getRestfulOutputParamDesc() {
        return ResManager.loadKDString("工具输出参数定义", "ToolConstant_0", "ai-gai-core");
    }

    /**
     * 校验 RESTful 接口返回结构时，数据一侧（接口实际返回的数据）的描述文字。
     */
    public static String getRestfulDataDesc() {
        return ResManager.loadKDString("接口返回数据", "ToolConstant_1", "ai-gai-core");
    }

    /**
     * 工具类型。type 是 gai_tool.tool_type 中存的编码，等于常量名的小写形式，
     * 所以 valueOf(type.toUpperCase()) 与 fromType(type) 得到同一个常量。
     */
    public enum ToolType {
        THIRD_OPENAPI("third_openapi", new MultiLangEnumBridge("第三方OpenAPI", "ToolConstant_2", "ai-gai-core")),
        RESTFUL_API("restful_api", new MultiLangEnumBridge("RESTful API", "ToolConstant_3", "ai-gai-core")),
        COSMIC_ACTION("cosmic_action", new MultiLangEnumBridge("自定义操作", "ToolConstant_4", "ai-gai-core")),
        INTERNAL_MCP("internal_mcp", new MultiLangEnumBridge("开放服务", "ToolConstant_5", "ai-gai-core")),
        MCP_TOOL("mcp_tool", new MultiLangEnumBridge("MCP工具", "ToolConstant_6", "ai-gai-core")),
        AGENT_PRESET("agent_preset", new MultiLangEnumBridge("预置工具", "ToolConstant_7", "ai-gai-core")),
        COSMIC_OPENAPI("cosmic_openapi", new MultiLangEnumBridge("开放平台OpenAPI", "ToolConstant_8", "ai-gai-core"));

        private final String type;

        /**
         * Keeps the key and default text rather than resolved text; getTypeName calls loadKDString
         * on it each time it is asked.
         */
        private final MultiLangEnumBridge typeName;

        ToolType(String type, MultiLangEnumBridge typeName) {
            this.type = type;
            this.typeName = typeName;
        }

        public String getType() {
            return type;
        }

        public String getTypeName() {
            return typeName.loadKDString();
        }

        /**
         * 按存储编码查找，忽略大小写；也接受常量名。未知或空编码返回 null。
         */
        public static ToolType fromType(String type) {
            if (StringUtils.isBlank(type)) {
                return null;
            }
            // Trimmed so that surrounding spaces in a stored value do not prevent a match.
            String code = type.trim();
            for (ToolType toolType : values()) {
                // Both the stored code and the constant name are tried. For this enum they differ
                // only in case, so 'MCP_TOOL', 'mcp_tool' and 'Mcp_Tool' all give MCP_TOOL.
                if (toolType.type.equalsIgnoreCase(code) || toolType.name().equalsIgnoreCase(code)) {
                    return toolType;
                }
            }
            return null;
        }
    }

    /**
     * HTTP 请求体的内容类型，type 为 MIME 文本。
     */
    public enum ContentType {
        APPLICATION_JSON("application/json"),
        X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded"),
        MULTIPART_FORM_DATA("multipart/form-data"),
        APPLICATION_XML("application/xml"),
        TEXT_PLAIN("text/plain"),
        APPLICATION_OCTET_STREAM("application/octet-stream");

        private final String type;

        ContentType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * 忽略大小写与 ";charset=..." 之类的参数；未知类型返回 null。
         */
        public static ContentType fromType(String type) {
            if (StringUtils.isBlank(type)) {
                return null;
            }
            // Keeps only the text before the first semicolon. For example, 'Application/JSON;
            // charset=UTF-8' becomes 'Application/JSON', which then matches APPLICATION_JSON
            // ignoring case.
            String mime = type.split(";")[0].trim();
            for (ContentType contentType : values()) {
                if (contentType.type.equalsIgnoreCase(mime)) {
                    return contentType;
                }
            }
            return null;
        }
    }

    /**
     * 工具参数（JSON Schema 风格）的类型。name 是 schema 中的 type 文本，type 是界面上展示的类型名。
     */
    public enum ParamType {
        /**
         * The third argument fills basic, which both isBasic and isBasicType read; OBJECT and
         * ARRAY are the only constants with false.
         */
        STRING("string", "String", true),
        INTEGER("integer", "Integer", true),
        NUMBER("number", "Number", true),
        FLOAT("float", "Float", true),
        BOOLEAN("boolean", "Boolean", true),
        DATE("date", "Date", true),
        OBJECT("object", "Object", false),
        ARRAY("array", "Array", false);

        /**
         * name is the lower-case schema spelling and type the capitalized display spelling; both
         * lookups below accept either spelling.
         */
        private final String name;

        private final String type;

        private final boolean basic;

        ParamType(String name, String type, boolean basic) {
            this.name = name;
            this.type = type;
            this.basic = basic;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isBasic() {
            return basic;
        }

        /**
         * 是否基础类型（字符串、整数、数字、浮点、布尔、日期，另含 long/double），忽略大小写。
         * object、array 与空值都不是基础类型。
         */
        public static boolean isBasicType(String paramType) {
            if (StringUtils.isBlank(paramType)) {
                return false;
            }
            String value = paramType.trim();
            // long and double have no constant of their own but still count as basic. So 'Double'
            // gives true here, while fromName('double') returns null.
            if ("long".equalsIgnoreCase(value) || "double".equalsIgnoreCase(value)) {
                return true;
            }
            for (ParamType type : values()) {
                // A match on either spelling counts only for constants flagged basic. So 'Object'
                // fails here even though it matches OBJECT.
                if (type.basic && (type.name.equalsIgnoreCase(value) || type.type.equalsIgnoreCase(value))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 按名称查找，忽略大小写；未知返回 null。
         */
        public static ParamType fromName(String paramType) {
            // Unlike isBasicType, long and double are not recognized here.
            if (StringUtils.isBlank(paramType)) {
                return null;
            }
            for (ParamType type : values()) {
                // The trimmed input is compared against both spellings, so ' Integer ' and
                // 'integer' both give INTEGER.
                if (type.name.equalsIgnoreCase(paramType.trim()) || type.type.equalsIgnoreCase(paramType.trim())) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * OpenAPI 规范中的常量。
     */
    public static class OpenAPIConstant {

        /**
         * Private constructor: this holder is never instantiated from outside and only scopes the
         * In enum.
         */
        private OpenAPIConstant() {
        }

        /**
         * 参数位置。body 不是 OpenAPI 3 的 in 取值，工具配置用它标记请求体中的参数（paramWay）。
         */
        public enum In {
            HEADER("header"),
            QUERY("query"),
            PATH("path"),
            COOKIE("cookie"),
            BODY("body");

            private final String value;

            In(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            /**
             * 忽略大小写查找；未知返回 null。
             */
            public static In fromValue(String value) {
                // Blank input returns null. Otherwise the trimmed text is compared against each
                // value, so 'Query' gives QUERY and 'formData' gives null.
                if (StringUtils.isBlank(value)) {
                    return null;
                }
                for (In in : values()) {
                    if (in.value.equalsIgnoreCase(value.trim())) {
                        return in;
                    }
                }
                return null;
            }
        }
    }
}
