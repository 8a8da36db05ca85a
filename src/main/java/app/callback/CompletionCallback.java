/*
 * Listener interface whose single method takes no arguments and returns nothing.
 */
package app.callback;

public interface CompletionCallback {
    void onComplete();
}
