package unnamed;

/**
 * Answer of an asynchronous step, delivered on the main thread.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
