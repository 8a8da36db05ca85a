package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

import org.threeten.bp.LocalDateTime

@RuntimeMarker
class SearchableTaskTemplate(name: String) : SearchableItem(name) {

    /**
     * Until they are filled, numbers start at 0, references at null and recurrence at off.
     */
    var isRecurring: Boolean = false
    var priority: Int = 0
    var assigneeExpand: GlpiExpand? = null
    var requesterExpand: GlpiExpand? = null
    var title: String? = null
    var startDate: LocalDateTime? = null
    var endDate: LocalDateTime? = null
    var categoryExpand: GlpiExpand? = null
    var description: String? = null
    var duration: Int = 0
    var groupExpand: GlpiExpand? = null
}
