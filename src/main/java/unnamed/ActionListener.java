/*
 * Callback interface for start, stop, success and failure events, each taking no arguments.
 */
package unnamed;

public interface ActionListener {
    void onStart();
    void onStop();
    void onSuccess();
    void onFailure();
}
