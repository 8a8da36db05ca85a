/*
 * Searchable tree node that adds a level, an optional image path and a locked flag.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

@RuntimeMarker
class SearchableProfile(name: String) : SearchableItem(name) {

    var level: Int = 0
    var imagePath: String? = null
    var isLocked: Boolean = false
}
