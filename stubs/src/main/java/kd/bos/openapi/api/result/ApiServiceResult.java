// Stand-in for the host platform class kd.bos.openapi.api.result.ApiServiceResult: the data part of
// an OpenAPI answer; its subclasses give the shape of each operation's answer.
package kd.bos.openapi.api.result;

import java.io.Serializable;

public abstract class ApiServiceResult implements Serializable {
    private static final long serialVersionUID = 1L;
}
