// Stand-in for kd.ai.httpsse.core.BlockingIterator of the maker's HTTP-SSE library.
package kd.ai.httpsse.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A queue read as an iterator: a producer puts items and finally calls finish; the reader's
 * hasNext waits until an item arrives, the producer finishes, or the iterator times out. It times
 * out when nothing was put or read for the given number of milliseconds.
 */
public class BlockingIterator<T> implements Iterator<T> {

    private static final Object END = new Object();
    private static final Object NULL_ITEM = new Object();

    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private final long timeoutMillis;
    private volatile long lastActive = System.currentTimeMillis();
    private volatile boolean finished;
    private Object next;
    private boolean ended;

    public BlockingIterator(int timeout) {
        this.timeoutMillis = timeout;
    }

    public void put(T item) {
        if (finished) {
            throw new IllegalStateException("iterator is finished");
        }
        lastActive = System.currentTimeMillis();
        queue.add(item == null ? NULL_ITEM : item);
    }

    /** No more items; the reader sees the items already put, then the end. */
    public void finish() {
        if (!finished) {
            finished = true;
            lastActive = System.currentTimeMillis();
            queue.add(END);
        }
    }

    /** True when nothing was put or read for longer than the timeout. */
    public boolean timeout() {
        return System.currentTimeMillis() - lastActive > timeoutMillis;
    }

    @Override
    public synchronized boolean hasNext() {
        if (next != null) {
            return true;
        }
        if (ended) {
            return false;
        }
        try {
            while (true) {
                long wait = timeoutMillis - (System.currentTimeMillis() - lastActive);
                Object item = wait <= 0 ? queue.poll() : queue.poll(wait, TimeUnit.MILLISECONDS);
                if (item == END) {
                    ended = true;
                    return false;
                }
                if (item != null) {
                    lastActive = System.currentTimeMillis();
                    next = item;
                    return true;
                }
                if (timeout()) {
                    ended = true;
                    return false;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            ended = true;
            return false;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T item = next == NULL_ITEM ? null : (T) next;
        next = null;
        return item;
    }
}
