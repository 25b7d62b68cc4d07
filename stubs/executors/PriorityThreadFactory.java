// Stand-in for Firebase's CustomThreadFactory (minified): threads that run at a set priority, under an optional policy.
package executors;

import android.os.StrictMode;

import androidx.activity.k_2;

import java.util.concurrent.ThreadFactory;

public final class PriorityThreadFactory implements ThreadFactory {
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public PriorityThreadFactory(int priority, StrictMode.ThreadPolicy threadPolicy) {
        this.priority = priority;
        this.threadPolicy = threadPolicy;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(new k_2(13, this, runnable));
    }
}
