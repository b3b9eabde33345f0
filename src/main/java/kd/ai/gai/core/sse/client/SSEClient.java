/*
 * Sends a POST with a request body and reads the reply as a Server-Sent Events stream, passing
 * each complete event's data to a listener with a zero-based index. request drives the sequence:
 * open the connection, apply the SSEConfig, write the body, check the status, then read lines
 * until the stream ends or the flow engine reports the chat session stopped. Failures are reported
 * through onError. onComplete and disconnect run afterwards on every path, including a non-200
 * reply. SSEConfig is a fluent builder for the URL, body, timeouts and headers.
 */
package kd.ai.gai.core.sse.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.flow.runtime.FlowEngine;

public class SSEClient {

    // 设置请求头信息
    public static final String ACCEPT = "Accept";
    public static final String TEXT_EVENT_STREAM = "text/event-stream";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_TYPE_VALUE = "application/json";

    private final SSEConfig config;
    private final SSEEventListener listener;
    private HttpURLConnection connection;
    private Context context;

    /**
     * The context supplies the chat session id that isRunning polls between lines.
     */
    public SSEClient(SSEConfig config, SSEEventListener listener, Context context) {
        this.config = config;
        this.listener = listener;
        this.context = context;
    }

    public void request() {
        try {
            URL url = new URL(this.config.getUrl());
            this.connection = (HttpURLConnection) url.openConnection();

            configureConnection(this.connection);
            sendRequestBody(this.connection);

            int responseCode = this.connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // The early return still passes through finally, so onComplete follows the error
                // report.
                handleErrorResponse(responseCode);
                return;
            }

            processEventStream(this.connection);
        } catch (Exception e) {
            this.listener.onError(e);
        } finally {
            // onComplete is called even after onError, so a listener must accept both calls for
            // one request.
            this.listener.onComplete();
            disconnect();
        }
    }

    public void disconnect() {
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    private void configureConnection(HttpURLConnection connection) throws Exception {
        connection.setRequestMethod("POST");
        connection.setReadTimeout(this.config.getReadTimeout());
        connection.setConnectTimeout(this.config.getConnectTimeout());
        // This applies every configured header, including the Content-Type that endpoint inserts.
        this.config.getHeaders().forEach(connection::setRequestProperty);
        // Output must be enabled before getOutputStream is called in sendRequestBody.
        connection.setDoOutput(true);
    }

    private void sendRequestBody(HttpURLConnection connection) throws IOException {
        try (OutputStream os = connection.getOutputStream()) {
            // A null request body throws NullPointerException here, and request turns it into
            // onError.
            byte[] input = this.config.getRequestBody().getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }
    }

    private void processEventStream(HttpURLConnection connection) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            StringBuilder eventBuffer = new StringBuilder();
            int index = 0;
            // The stop check runs before each read, so a stop is noticed only once the current
            // readLine returns.
            while (this.isRunning() && (line = reader.readLine()) != null) {
                if (line.startsWith("data:")) {
                    // Several data lines are joined with no separator. For example, "data: hel"
                    // then "data: lo" followed by a blank line yields onEvent("hello", 0).
                    eventBuffer.append(line.substring(5).trim());
                } else if (line.isEmpty() && eventBuffer.length() > 0) {
                    this.listener.onEvent(eventBuffer.toString(), index);
                    eventBuffer.setLength(0);
                    index++;
                } else if (!line.isEmpty() && !line.startsWith(":") && !line.matches("(event|id|retry|data)(:.*)?")) {
                    this.listener.onError(new IOException("Server returned HTTP :" + line));
                }
            }
        }
    }

    private void handleErrorResponse(int responseCode) throws IOException {
        // The error body is read fully and joined without line breaks before being reported.
        try (BufferedReader errorReader = new BufferedReader(
                new InputStreamReader(this.connection.getErrorStream(), StandardCharsets.UTF_8))) {
            StringBuilder errorResponse = new StringBuilder();
            String line;
            while ((line = errorReader.readLine()) != null) {
                errorResponse.append(line);
            }
            this.listener.onError(new IOException("Server returned HTTP " + responseCode + ": " + errorResponse));
        }
    }

    private boolean isRunning() {
        // This is true until FlowEngine marks this chat session stopped.
        return !FlowEngine.isStopped(context.getChatSessionId());
    }

    public interface SSEEventListener {
        void onEvent(String data, int index);
        void onError(Throwable error);
        void onComplete();
    }

    /**
     * Both timeouts default to 300000 milliseconds, and the headers map accumulates across calls.
     */
    public static class SSEConfig {
        private String url;
        private String requestBody;
        private int readTimeout = 300000;
        private int connectTimeout = 300000;
        private Map<String, String> headers = new HashMap<>();

        /**
         * Besides storing the URL, this sets Content-Type to application/json. A later header call
         * can replace it, and calling endpoint after headers overwrites any earlier Content-Type.
         */
        public SSEConfig endpoint(String url) {
            this.url = url;
            this.headers.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);
            return this;
        }

        public SSEConfig requestBody(String body) {
            this.requestBody = body;
            return this;
        }

        public SSEConfig header(String name, String value) {
            this.headers.put(name, value);
            return this;
        }

        public SSEConfig headers(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public SSEConfig setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public SSEConfig setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public String getRequestBody() {
            return requestBody;
        }

        public int getReadTimeout() {
            return readTimeout;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public String toString() {
            return "SSEConfig{" +
                    "url='" + url + '\'' +
                    ", requestBody='" + requestBody + '\'' +
                    ", readTimeout=" + readTimeout +
                    ", connectTimeout=" + connectTimeout +
                    ", headers=" + headers +
                    '}';
        }
    }
}
