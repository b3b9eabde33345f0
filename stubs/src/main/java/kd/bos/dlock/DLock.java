// Stand-in for the host platform class kd.bos.dlock.DLock.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * A named lock, held in this process. A lock belongs to the DLock object that took it (not to a
 * thread): another DLock of the same name waits for it even on the same thread, a DLock can
 * release only what it holds (unlock without holding does nothing), and forceUnlock(name)
 * releases the name whoever holds it.
 */
public class DLock implements AutoCloseable {
    private static final Object MONITOR = new Object();
    /**
     * The owner and hold count of each name live only in these static maps of this JVM, so a lock
     * taken here is never seen by another process, unlike the host's DLock, which locks across the
     * nodes of the cluster.
     */
    private static final Map<String, DLock> OWNERS = new HashMap<>();
    private static final Map<String, Integer> HOLDS = new HashMap<>();

    private final String name;
    private final String description;

    protected DLock(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public static DLock create(String name) {
        return new DLock(name, null);
    }

    public static DLock create(String name, String description) {
        return new DLock(name, description);
    }

    /** Releases the name, whoever holds it. */
    public static void forceUnlock(String name) {
        synchronized (MONITOR) {
            OWNERS.remove(name);
            HOLDS.remove(name);
            MONITOR.notifyAll();
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The host's quicker locking mode; locks here are always quick. */
    public DLock fastMode() {
        return this;
    }

    /** Waits until the name is free (or already held by this DLock) and takes it. */
    public void lock() {
        synchronized (MONITOR) {
            while (!takeIfFree()) {
                try {
                    MONITOR.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for lock " + name, e);
                }
            }
        }
    }

    public boolean tryLock() {
        synchronized (MONITOR) {
            return takeIfFree();
        }
    }

    /** Waits at most millis (0 or less: not at all) for the name; answers whether it was taken. */
    public boolean tryLock(long millis) {
        long deadline = System.currentTimeMillis() + Math.max(0, millis);
        synchronized (MONITOR) {
            while (!takeIfFree()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    MONITOR.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /** Releases one hold of this DLock; does nothing when it holds none. */
    public void unlock() {
        synchronized (MONITOR) {
            if (OWNERS.get(name) != this) {
                return;
            }
            int left = HOLDS.getOrDefault(name, 1) - 1;
            if (left > 0) {
                HOLDS.put(name, left);
            } else {
                OWNERS.remove(name);
                HOLDS.remove(name);
                MONITOR.notifyAll();
            }
        }
    }

    /** Releases whatever this DLock still holds. */
    @Override
    public void close() {
        synchronized (MONITOR) {
            if (OWNERS.get(name) == this) {
                OWNERS.remove(name);
                HOLDS.remove(name);
                MONITOR.notifyAll();
            }
        }
    }

    private boolean takeIfFree() {
        DLock owner = OWNERS.get(name);
        if (owner == null) {
            OWNERS.put(name, this);
            HOLDS.put(name, 1);
            return true;
        }
        if (owner == this) {
            HOLDS.merge(name, 1, Integer::sum);
            return true;
        }
        return false;
    }
}
