// Stand-in for androidx.concurrent's CallbackToFutureAdapter.Completer (minified): completes its future.
package futures;

import concurrent.ResolvableFuture;

import executors.TaskFuture;

public final class FutureCompleter {
    public final TaskFuture future;

    public FutureCompleter(TaskFuture future) {
        this.future = future;
    }

    /** Fails the future, unless it already holds a value. */
    public void setException(Exception e) {
        if (ResolvableFuture.ATOMIC_HELPER.compareAndSetValue(future, null, new ResolvableFuture.Failure(e))) {
            ResolvableFuture.complete(future);
        }
    }
}
