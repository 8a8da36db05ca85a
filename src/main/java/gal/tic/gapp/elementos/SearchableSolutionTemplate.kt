/*
 * Searchable tree node holding two optional GlpiExpand references, each paired with an optional
 * label. All four stay null until set.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

@RuntimeMarker
class SearchableSolutionTemplate(name: String) : SearchableItem(name) {

    var primaryExpand: GlpiExpand? = null
    var primaryLabel: String? = null
    var secondaryExpand: GlpiExpand? = null
    var secondaryLabel: String? = null
}
