/*
 * Holds one security scheme entry of an OpenAPI document, with each field exactly as given in the
 * JSON and flows left as a raw map. The nested In enum supplies the three lowercase key locations
 * as constants. The in field itself stays a plain String, though, so to check a location you
 * compare the field's text against an In constant's getValue or toString. Nothing ties type to
 * which of the other fields are set.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.io.Serializable;
import java.util.Map;

/**
 * OpenAPI 3 Security Scheme 对象。API Key 方式下 name 为键名，in 为键的位置。
 */
public class SecurityScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * API Key 所在的位置。
     */
    public enum In {
        /**
         * Each constant carries its lowercase JSON spelling, whereas name() returns the uppercase
         * form, so use getValue when matching parsed text.
         */
        HEADER("header"),
        QUERY("query"),
        COOKIE("cookie");

        private final String value;

        In(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Overridden so that concatenation and formatting produce the JSON spelling; for
            // example, "" + In.QUERY is "query".
            return value;
        }
    }

    private String type;

    private String description;

    private String name;

    /**
     * A plain String rather than In, so any value from the JSON is kept as given, including
     * unexpected words or a different case.
     */
    private String in;

    private String scheme;

    private String bearerFormat;

    /**
     * Flow definitions stay an untyped map, so callers navigate the nested JSON themselves.
     */
    private Map<String, Object> flows;

    private String openIdConnectUrl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getBearerFormat() {
        return bearerFormat;
    }

    public void setBearerFormat(String bearerFormat) {
        this.bearerFormat = bearerFormat;
    }

    public Map<String, Object> getFlows() {
        return flows;
    }

    public void setFlows(Map<String, Object> flows) {
        this.flows = flows;
    }

    public String getOpenIdConnectUrl() {
        return openIdConnectUrl;
    }

    public void setOpenIdConnectUrl(String openIdConnectUrl) {
        this.openIdConnectUrl = openIdConnectUrl;
    }
}
