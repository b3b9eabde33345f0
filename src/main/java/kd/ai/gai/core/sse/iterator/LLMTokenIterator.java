/*
 * Extends BlockingIterator with its own finished flag, so over() becomes true once finish is
 * called or the parent reports a timeout. putLast enqueues a final token and then finishes.
 */
package kd.ai.gai.core.sse.iterator;

import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.logging.LogFactory;

public class LLMTokenIterator extends BlockingIterator<String> {
    public LLMTokenIterator(int timeout) {
        super(timeout);
        LogFactory.getLog(LLMTokenIterator.class);
    }

    private boolean finished = false;
    public void finish(){
        this.finished = true;
        super.finish();
    }
    public boolean over(){
        return this.finished || super.timeout();
    }

    public void putLast(String token) {
        this.put(token);
        this.finish();
    }
}
