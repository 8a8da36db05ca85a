/*
 * Both calls go straight to TicketSearchUrls and this object keeps no state, so execute works from
 * whatever that class holds after the latest update.
 */
package app.gapp.core.api

import app.gapp.TicketSearchUrls
import gal.tic.gapp.elementos.FilterStatus
import gal.tic.gapp.elementos.GlpiUser

/**
 * The ticket search of the main screen: update sets the filter, execute builds the search query
 * for the user from it.
 */
object TicketFilter {
    @JvmStatic
    fun update(filter: FilterStatus) = TicketSearchUrls.applyFilter(filter)

    @JvmStatic
    fun execute(user: GlpiUser): String = TicketSearchUrls.buildTicketUrl(user)
}
