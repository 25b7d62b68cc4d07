// Stand-in for play-services' TaskCompletionSource as the minified code holds it: task is the real source.
package tasks;

import com.google.android.gms.tasks.TaskCompletionSource;

public class TaskCompletion {
    public final TaskCompletionSource<Object> task = new TaskCompletionSource<>();

    public void setResult(Object result) {
        task.setResult(result);
    }
}
