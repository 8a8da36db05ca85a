package app.callback;

/**
 * Delivers the item the user picked, of any type, with no code or status.
 */
public interface ResultCallback {
    void onResult(Object value);
}
