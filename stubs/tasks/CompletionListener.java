// Stand-in for play-services' OnCompleteListener (minified name).
package tasks;

public interface CompletionListener {
    void onComplete(Task task);
}
