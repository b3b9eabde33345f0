// Stand-in for kd.ai.httpsse.service.rx.SSESubscriber of the maker's HTTP-SSE library.
package kd.ai.httpsse.service.rx;

/**
 * Receives the events of one SSE stream: each event's data in order, then either one error or the
 * completion.
 */
public interface SSESubscriber<T> {

    void onNext(T data);

    default void onError(Throwable ex) {
    }

    default void onComplete() {
    }
}
