/*
 * Exposes the process-wide switches and session state; @JvmStatic lets Java code read them as
 * static getters, such as AppState.getNotificationsEnabled() in LookupTask. The function forms
 * return the same values as the properties.
 */
package app.gapp

/**
 * Read side of the process-wide switches kept in gal.tic.gapp.app (set by GLPIClass.onCreate),
 * plus the session flag that gates logging of server replies.
 */
object AppState {

    @JvmStatic
    val notificationsEnabled: Boolean
        get() = gal.tic.gapp.app.notificationsEnabled

    @JvmStatic
    val syncEnabled: Boolean
        get() = gal.tic.gapp.app.syncEnabled

    // Nothing sets it until a login does, so reply bodies are not logged before that.
    @JvmStatic
    var sessionActive = false

    // Last session token handed to or read from a GlpiUser.
    @JvmStatic
    var lastSessionToken: String? = null

    fun notificationsEnabled() = notificationsEnabled

    fun sessionActive() = sessionActive

    // Rating prompts are tied to the sync switch, as in AppUtils.promptRatingIfDue.
    fun shouldAskRating() = syncEnabled
}
