/*
 * Listener interface whose single method receives one value typed only as Object.
 */
package app.callback;

public interface ValueCallback {
    void onValue(Object data);
}
