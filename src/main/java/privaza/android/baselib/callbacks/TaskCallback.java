package privaza.android.baselib.callbacks;

/** Result of a background task. */
public interface TaskCallback {
    /**
     * Callers cast the result. fetchProducts sends an ArrayList of ProductModel on success and a
     * String on failure.
     */
    void onTaskCompleted(Object result);

    void onTaskFailed(Object result);
}
