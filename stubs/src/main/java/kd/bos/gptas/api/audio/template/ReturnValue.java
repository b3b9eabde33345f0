// Stand-in for the host platform class kd.bos.gptas.api.audio.template.ReturnValue: where the client
// finds the result (text or audio) in a speech service's reply.
package kd.bos.gptas.api.audio.template;

import java.io.Serializable;

public class ReturnValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
