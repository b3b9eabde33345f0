/*
 * A semaphore-based gate that counts as open while a permit is available and stop has not been
 * called. Stopping is permanent, while permits move back and forth between taken and released.
 */
package kd.ai.gai.core.flow.chat;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

class MessageGate {
    private final Semaphore semaphore;

    private final int maxPermits;

    private final AtomicBoolean isStopped = new AtomicBoolean(false);

    public MessageGate(int permits) {
        this.semaphore = new Semaphore(permits);
        this.maxPermits = permits;
    }

    public boolean tryAcquireGate() {
        return semaphore.tryAcquire();
    }

    public void acquireGate() throws InterruptedException {
        semaphore.acquire();
    }

    public void releaseGate() {
        // Caps permits at the initial count: with 1 permit, a second release while already at 1
        // does nothing.
        if (semaphore.availablePermits() < maxPermits) {
            semaphore.release();
        }

    }

    public boolean isGateOpened() {
        return !isStopped.get() && semaphore.availablePermits() > 0;
    }

    public boolean isGateClosed() {
        return isStopped.get() || semaphore.availablePermits() <= 0;
    }

    public void stop() {
        this.isStopped.set(true);
    }


}
