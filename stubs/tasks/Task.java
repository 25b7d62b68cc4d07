// Stand-in for play-services' Task as the minified code passes it: hands on to a real Task.
package tasks;

public final class Task {
    private final com.google.android.gms.tasks.Task<?> task;

    public Task(com.google.android.gms.tasks.Task<?> task) {
        this.task = task;
    }

    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    public Object getResult() {
        return task.getResult();
    }

    public Exception getException() {
        return task.getException();
    }
}
