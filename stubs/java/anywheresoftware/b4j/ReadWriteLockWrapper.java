// Stand-in for the IDE runtime's threading library: a read-write lock and an atomic counter.
package anywheresoftware.b4j;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteLockWrapper {
    private ReentrantReadWriteLock lock;

    public void Initialize() {
        lock = new ReentrantReadWriteLock();
    }

    public void ReadLock() {
        lock.readLock().lock();
    }

    public void ReadRelease() {
        lock.readLock().unlock();
    }

    public static class AtomicIntegerWrapper {
        private AtomicInteger value;

        public void Initialize() {
            value = new AtomicInteger();
        }

        public int Increment() {
            return value.incrementAndGet();
        }

        public int Decrement() {
            return value.decrementAndGet();
        }

        public int Value() {
            return value.get();
        }
    }
}
