// Stand-in for kd.ai.httpsse.client.SSEClient of the maker's HTTP-SSE library (hands on to okhttp-sse).
package kd.ai.httpsse.client;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.service.rx.SSESubscriber;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

/**
 * Client for the SSE services of another node: POSTs a JSON body to the service's path under the
 * node's base URI and hands each event's data to the subscriber. The caller's global session id
 * travels in the header {@value #SESSION_HEADER}.
 */
public class SSEClient {

    public static final String SESSION_HEADER = "GlobalSessionId";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final long TIMEOUT_SECONDS = 300;

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();

    private final URI baseUri;
    private final String globalSessionId;

    public SSEClient(URI baseUri, String globalSessionId) {
        if (baseUri == null) {
            throw new IllegalArgumentException("base uri is null");
        }
        this.baseUri = baseUri;
        this.globalSessionId = globalSessionId;
    }

    /**
     * Posts the body to the service. With {@code blocking} the call returns only after the stream
     * ended (completed or failed), so the subscriber has seen everything; otherwise it returns at
     * once and the events arrive on another thread. A failure to connect, a non-2xx answer or a
     * broken stream reach the subscriber's onError; a stream that ends normally reaches
     * onComplete.
     */
    public void post(SSEServiceInfo service, String body, boolean blocking, SSESubscriber<String> subscriber) {
        String base = baseUri.toString();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String path = service.getPath().startsWith("/") ? service.getPath() : "/" + service.getPath();
        Request.Builder rb = new Request.Builder()
                .url(base + path)
                .header("Accept", "text/event-stream")
                .post(RequestBody.create(body == null ? "" : body, JSON));
        if (globalSessionId != null && !globalSessionId.isEmpty()) {
            rb.header(SESSION_HEADER, globalSessionId);
        }
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean closed = new AtomicBoolean();
        EventSourceListener listener = new EventSourceListener() {
            @Override
            public void onEvent(EventSource source, String id, String type, String data) {
                if (!closed.get()) {
                    subscriber.onNext(data);
                }
            }

            @Override
            public void onClosed(EventSource source) {
                if (closed.compareAndSet(false, true)) {
                    try {
                        subscriber.onComplete();
                    } finally {
                        done.countDown();
                    }
                }
            }

            @Override
            public void onFailure(EventSource source, Throwable t, Response response) {
                if (closed.compareAndSet(false, true)) {
                    try {
                        Throwable error = t;
                        if (error == null) {
                            error = new IOException("SSE request to " + source.request().url() + " failed"
                                    + (response == null ? "" : " with HTTP " + response.code()));
                        }
                        subscriber.onError(error);
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                        done.countDown();
                    }
                }
            }
        };
        EventSource source = EventSources.createFactory(HTTP).newEventSource(rb.build(), listener);
        if (!blocking) {
            return;
        }
        try {
            if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                source.cancel();
                if (closed.compareAndSet(false, true)) {
                    subscriber.onError(new IOException("SSE request timed out after " + TIMEOUT_SECONDS + " s"));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            source.cancel();
            if (closed.compareAndSet(false, true)) {
                subscriber.onError(e);
            }
        }
    }
}
