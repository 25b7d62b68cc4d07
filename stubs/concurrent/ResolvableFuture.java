// Stand-in for androidx.concurrent's AbstractResolvableFuture internals (minified): null marker, atomic set, completion.
package concurrent;

import executors.TaskFuture;

public final class ResolvableFuture {
    public static final Object NULL_RESULT = new Object();
    public static final AtomicHelper ATOMIC_HELPER = new AtomicHelper();

    /** Releases everyone waiting on the future. */
    public static void complete(TaskFuture future) {
        future.done.countDown();
    }

    public static final class AtomicHelper {
        public boolean compareAndSetValue(TaskFuture future, Object expect, Object update) {
            return future.value.compareAndSet(expect, update);
        }
    }

    /** A future's value when it failed. */
    public static final class Failure {
        public final Throwable cause;

        public Failure(Throwable cause) {
            this.cause = cause;
        }
    }
}
