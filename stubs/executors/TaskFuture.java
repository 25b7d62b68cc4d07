// Stand-in for Firebase's DelegatingScheduledFuture (minified): a future whose value is set once, then completed.
package executors;

import concurrent.ResolvableFuture;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class TaskFuture implements Future<Object> {
    public final AtomicReference<Object> value = new AtomicReference<>();
    public final CountDownLatch done = new CountDownLatch(1);

    /**
     * In this stub, cancel ignores its argument and always returns false, so the future can never
     * be cancelled, unlike a typical Future, which can be.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        done.await();
        return result();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    private Object result() throws ExecutionException {
        Object result = value.get();
        if (result instanceof ResolvableFuture.Failure) {
            throw new ExecutionException(((ResolvableFuture.Failure) result).cause);
        }
        return result == ResolvableFuture.NULL_RESULT ? null : result;
    }
}
