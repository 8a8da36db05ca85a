/*
 * Calling reset any number of times, in any order, changes nothing.
 */
package app.gapp.core.api

/**
 * Called by the main screen after each refresh. The app keeps no request state to clear, so
 * reset does nothing.
 */
object RequestTracker {
    @JvmStatic
    fun reset() {
    }
}
