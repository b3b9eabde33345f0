/*
 * Mutable holder for the reusable definitions of an OpenAPI 3 document, with one map per kind.
 * Each map is keyed by the component name that a $ref points to; for example,
 * '#/components/schemas/User' looks up 'User' in schemas. Every getter returns null when its
 * section was absent, and nothing here resolves references.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.io.Serializable;
import java.util.Map;

/**
 * OpenAPI 3 Components 对象：可被 $ref 引用的公共定义。
 */
public class Components implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Schema> schemas;

    private Map<String, Parameter> parameters;

    private Map<String, RequestBody> requestBodies;

    private Map<String, Response> responses;

    /**
     * Named security schemes, which the security lists of the document and of each operation refer
     * to by key.
     */
    private Map<String, SecurityScheme> securitySchemes;

    public Map<String, Schema> getSchemas() {
        return schemas;
    }

    public void setSchemas(Map<String, Schema> schemas) {
        this.schemas = schemas;
    }

    public Map<String, Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Parameter> parameters) {
        this.parameters = parameters;
    }

    public Map<String, RequestBody> getRequestBodies() {
        return requestBodies;
    }

    public void setRequestBodies(Map<String, RequestBody> requestBodies) {
        this.requestBodies = requestBodies;
    }

    public Map<String, Response> getResponses() {
        return responses;
    }

    public void setResponses(Map<String, Response> responses) {
        this.responses = responses;
    }

    public Map<String, SecurityScheme> getSecuritySchemes() {
        return securitySchemes;
    }

    public void setSecuritySchemes(Map<String, SecurityScheme> securitySchemes) {
        this.securitySchemes = securitySchemes;
    }
}
