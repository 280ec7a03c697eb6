/*
 * Maps string keys onto a fixed number of single-permit semaphores by hash, creating each one on
 * first use, so keys that share a slot also share a lock.
 */
package app.util;

import java.util.concurrent.Semaphore;

public class KeyedSemaphores {

    private final Semaphore[] locks;

    /**
     * @param numLocks Number of locks to guard parts of the key space.
     */
    public KeyedSemaphores(int numLocks) {
        this.locks = new Semaphore[numLocks];
    }

    public synchronized Semaphore getSemaphore(String key) {
        int hash = key.hashCode();
        // The remainder lies between -length and length, so abs gives 0 to length-1; hash -7 with
        // 4 locks gives index 3, and 0 locks throws ArithmeticException.
        int index = Math.abs(hash % locks.length);
        Semaphore s = locks[index];
        if (s == null) {
            s = createSemaphore();
            locks[index] = s;
        }
        return s;
    }

    private Semaphore createSemaphore() {
        return new Semaphore(1);
    }
}
