/*
 * Holds an error as a two-level bean: an outer object whose single error field carries the
 * message, type, param and code. A JSON library serialising it therefore produces the nested wire
 * shape. The four-argument constructor builds both levels in one step, while the no-argument
 * constructors and the setters let a deserialiser fill them.
 */
package kd.ai.gai.core.engine.openai;

import java.io.Serializable;

/**
 * An error in the OpenAI wire form: {"error":{"message","type","param","code"}}. A model's own
 * error text already in this form is read back as it is (OpenAIChatHandler).
 */
public class OpenAIError implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null after the no-argument constructor until setError is called; the four-argument
     * constructor always sets it.
     */
    private Error error;

    public OpenAIError() {
    }

    public OpenAIError(String message, String type, String param, String code) {
        this.error = new Error(message, type, param, code);
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * The error body: a text for people, the error kind (e.g. "server_error"), the parameter
     * concerned (JSON text, here the model) and a code.
     */
    public static class Error implements Serializable {

        private static final long serialVersionUID = 1L;

        private String message;
        private String type;
        private String param;
        private String code;

        public Error() {
        }

        /**
         * Stores the four strings as given, nulls included; nothing is checked or defaulted.
         */
        public Error(String message, String type, String param, String code) {
            this.message = message;
            this.type = type;
            this.param = param;
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getParam() {
            return param;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }
}
