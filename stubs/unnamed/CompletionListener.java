// Stand-in for the remote-config service's task-completion callback (a hosted remote config that
// cannot be had here).
package unnamed;

public interface CompletionListener<T> {
    void onComplete(PendingTask<T> task);
}
