package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

import org.threeten.bp.LocalDateTime

@RuntimeMarker
class SearchableTaskTemplate(name: String) : SearchableItem(name) {

    /**
     * Until they are filled, numbers start at 0, references at null and the private flag at off.
     */
    var isPrivate: Boolean = false
    var actionTime: Int = 0
    var taskCategoryExpand: GlpiExpand? = null
    var techExpand: GlpiExpand? = null
    var content: String? = null
    var dateCreation: LocalDateTime? = null
    var dateMod: LocalDateTime? = null
    var entityExpand: GlpiExpand? = null
    var comment: String? = null
    var state: Int = 0
    var groupTechExpand: GlpiExpand? = null
}
