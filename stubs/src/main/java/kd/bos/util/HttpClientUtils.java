// Stand-in for the host platform class kd.bos.util.HttpClientUtils: a real HTTP client (JDK
// java.net.http) for GET, form POST, JSON POST and multipart POST. The answer is the response body
// as text, whatever the status; a failed connection throws IOException.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

public final class HttpClientUtils {
    private static final int CONNECT_TIMEOUT = 30_000;
    private static final int READ_TIMEOUT = 60_000;

    private HttpClientUtils() {
    }

    /** One part of a multipart/form-data body: a text value, or a file read from a stream. */
    public static class FormDataEntity {
        private final String name;
        private final String value;
        private final InputStream inputStream;
        private final String fileName;

        public FormDataEntity(String name, String value) {
            this.name = name;
            this.value = value;
            this.inputStream = null;
            this.fileName = null;
        }

        public FormDataEntity(String name, InputStream inputStream, String fileName) {
            this.name = name;
            this.value = null;
            this.inputStream = inputStream;
            this.fileName = fileName;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public String getFileName() {
            return fileName;
        }
    }

    public static String get(String url) throws IOException {
        return send(HttpRequest.newBuilder(URI.create(url)).GET(), null, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    /** POSTs the body as application/x-www-form-urlencoded. */
    public static String post(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        StringBuilder form = new StringBuilder();
        if (body != null) {
            for (Map.Entry<String, Object> e : body.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString(), StandardCharsets.UTF_8));
        return send(b, header, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        return postAppJson(url, header, body, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    /** POSTs the body as a JSON object; timeouts in milliseconds. */
    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body,
            int connectionTimeout, int readTimeout) throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : JSON.toJSONString(body), StandardCharsets.UTF_8));
        return send(b, header, connectionTimeout, readTimeout);
    }

    /** POSTs the parts as multipart/form-data; timeouts in milliseconds. */
    public static String postFormData(String url, Map<String, String> header, List<FormDataEntity> entities,
            int connectionTimeout, int readTimeout) throws IOException {
        String boundary = "----hostform" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (entities != null) {
            for (FormDataEntity e : entities) {
                out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                if (e.getInputStream() == null) {
                    out.write(("Content-Disposition: form-data; name=\"" + e.getName() + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write((e.getValue() == null ? "" : e.getValue()).getBytes(StandardCharsets.UTF_8));
                } else {
                    out.write(("Content-Disposition: form-data; name=\"" + e.getName() + "\"; filename=\""
                            + (e.getFileName() == null ? e.getName() : e.getFileName()) + "\"\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    try (InputStream in = e.getInputStream()) {
                        in.transferTo(out);
                    }
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()));
        return send(b, header, connectionTimeout, readTimeout);
    }

    private static String send(HttpRequest.Builder b, Map<String, String> header, int connectionTimeout, int readTimeout)
            throws IOException {
        if (header != null) {
            header.forEach((k, v) -> {
                if (k != null && v != null && !"content-length".equalsIgnoreCase(k) && !"host".equalsIgnoreCase(k)) {
                    b.setHeader(k, v);
                }
            });
        }
        b.timeout(Duration.ofMillis(readTimeout > 0 ? readTimeout : READ_TIMEOUT));
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(connectionTimeout > 0 ? connectionTimeout : CONNECT_TIMEOUT))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        try {
            HttpResponse<byte[]> response = client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new String(response.body(), charset(response));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("HTTP request interrupted", e);
        }
    }

    private static Charset charset(HttpResponse<?> response) {
        String type = response.headers().firstValue("Content-Type").orElse("");
        int i = type.toLowerCase().indexOf("charset=");
        if (i >= 0) {
            try {
                return Charset.forName(type.substring(i + 8).split("[;\\s]")[0].replace("\"", ""));
            } catch (RuntimeException e) {
                return StandardCharsets.UTF_8;
            }
        }
        return StandardCharsets.UTF_8;
    }
}
