// Stand-in for the remote-config service's pending task (a hosted remote config that cannot be
// had here): already finished; a completion listener is called on the main thread.
package unnamed;

import android.os.Handler;
import android.os.Looper;

public class PendingTask<T> {
    private final boolean successful;

    PendingTask(boolean successful) {
        this.successful = successful;
    }

    public void addCompletionListener(final CompletionListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(PendingTask.this);
            }
        });
    }

    public boolean isSuccessful() {
        return successful;
    }
}
